// Stand-in for the game's server-side player: the operator of the integrated server; its messages reach the client.
package net.minecraft.server.level;

import java.util.OptionalInt;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import io.netty.buffer.Unpooled;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClientMenuMirror;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    private int containerCounter;

    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    /**
     * The player's own move comes first, as the client's move reaches the server before the player's tick (the
     * stand-in has no separate client physics). The open menu sends its changes to the client, and closes once it
     * is no longer valid.
     */
    @Override
    public void tick() {
        travel(new net.minecraft.world.phys.Vec3(xxa, yya, zza));
        super.tick();
        containerMenu.broadcastChanges();
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) {
            closeContainer();
        }
    }

    /** Operators in creative mode may use command and structure blocks. */
    public boolean canUseGameMasterBlocks() {
        return getAbilities().instabuild && server.getProfilePermissions(getGameProfile()) >= 2;
    }

    /** The stand-in has no separate client physics: the server moves its player, in tick, before the rest of it. */
    @Override
    public boolean isControlledByLocalInstance() {
        return false;
    }

    /** Moves the player, into another level when the target is one (unless a listener of EntityTravelToDimensionEvent cancels it). */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        if (level != level()) {
            if (NeoForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(this)).isCanceled()) {
                return;
            }
            serverLevel().removePlayerImmediately(this);
            setLevel(level);
            level.addDuringTeleport(this);
        }
        moveTo(x, y, z, yRot, xRot);
        setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
    }

    @Override
    public Entity changeDimension(DimensionTransition transition) {
        teleportTo(transition.newLevel(), transition.pos().x, transition.pos().y, transition.pos().z, transition.yRot(), transition.xRot());
        transition.postDimensionTransition().onTransition(this);
        return this;
    }

    /** A sound only this player hears. */
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
        Minecraft.getInstance().gui.print("[sound] " + sound.getLocation());
    }

    /** The experience bar fills: the client shows the points gained. */
    @Override
    public void giveExperiencePoints(int amount) {
        super.giveExperiencePoints(amount);
        Minecraft.getInstance().gui.print("[xp] +" + amount + ", total " + totalExperience);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        Minecraft.getInstance().gui.show(actionBar ? "actionbar" : "chat", message);
    }

    /** Opens a menu that needs no extra data on the client. */
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        return openMenu(provider, extraData -> {
        });
    }

    /** Opens the provider's menu; the client makes its copy from the menu type and the extra data written here. */
    public OptionalInt openMenu(@Nullable MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        if (provider == null) {
            return OptionalInt.empty();
        }
        if (containerMenu != inventoryMenu) {
            closeContainer();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        extraData.accept(buf);
        Minecraft.getInstance().openMenu(menu.getType(), menu.containerId, provider.getDisplayName(), buf);
        containerMenu = menu;
        menu.setSynchronizer(new ClientMenuMirror(() -> Minecraft.getInstance().player));
        return OptionalInt.of(containerCounter);
    }

    /** The server closes the open menu: on the client too. */
    @Override
    public void closeContainer() {
        Minecraft.getInstance().closeMenu(containerMenu.containerId);
        doCloseContainer();
    }

    /** The open menu is closed (by either side): it hands back what it holds. */
    public void doCloseContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }
}
