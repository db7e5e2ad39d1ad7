// Stand-in for the game's client: a level and player mirrored from the integrated server, a GUI that prints, and frames.
package net.minecraft.client;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.block.entity.BlockEntity;

public class Minecraft {
    /** Full sky and block light, and no hurt overlay: what the stand-in draws with. */
    private static final int FULL_BRIGHT = 0xF000F0;
    private static final int NO_OVERLAY = 0xA0000;
    private static Minecraft instance;

    public final Gui gui;
    public ClientLevel level;
    public LocalPlayer player;
    private BlockEntityRenderDispatcher blockEntityRenderDispatcher;
    private final MultiBufferSource bufferSource = new MultiBufferSource() {
    };
    private List<String> drawing = new ArrayList<>();
    private List<String> lastFrame = List.of();

    public Minecraft(PrintStream out) {
        this.gui = new Gui(out);
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    /** Joins the server as its player sees it. */
    public void join(ServerPlayer serverPlayer) {
        blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
        level = new ClientLevel(serverPlayer.level().dimension());
        player = new LocalPlayer(level);
        mirror(serverPlayer);
        BuiltInRegistries.CREATIVE_MODE_TAB.forEach(tab -> tab.buildContents(new CreativeModeTab.ItemDisplayParameters(true)));
    }

    /** Mirrors what the server sent this tick: block changes, block entity data and the player. */
    public void mirror(ServerPlayer serverPlayer) {
        level.mirror(serverPlayer.level());
        player.setPos(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
        player.setYRot(serverPlayer.getYRot());
        player.setXRot(serverPlayer.getXRot());
        for (int slot = 0; slot < serverPlayer.getInventory().getContainerSize(); slot++) {
            player.getInventory().setItem(slot, serverPlayer.getInventory().getItem(slot).copy());
        }
        player.getInventory().selected = serverPlayer.getInventory().selected;
    }

    /** Draws one frame: every block entity with a renderer, within its view distance of the player. */
    public void renderFrame(float partialTick) {
        drawing = new ArrayList<>();
        for (BlockEntity blockEntity : List.copyOf(level.blockEntities())) {
            BlockEntityRenderer<BlockEntity> renderer = blockEntityRenderDispatcher.getRenderer(blockEntity);
            var pos = blockEntity.getBlockPos();
            double dx = pos.getX() + 0.5 - player.getX();
            double dy = pos.getY() + 0.5 - player.getY();
            double dz = pos.getZ() + 0.5 - player.getZ();
            if (renderer == null || dx * dx + dy * dy + dz * dz > Math.pow(renderer.getViewDistance(), 2)) {
                continue;
            }
            PoseStack poseStack = new PoseStack();
            poseStack.translate(pos.getX() - player.getX(), pos.getY() - player.getY(), pos.getZ() - player.getZ());
            renderer.render(blockEntity, partialTick, poseStack, bufferSource, FULL_BRIGHT, NO_OVERLAY);
        }
        lastFrame = drawing;
    }

    /** Called by the stand-in's drawing code with what it drew. */
    public void drawn(String what) {
        drawing.add(what);
    }

    public List<String> lastFrame() {
        return lastFrame;
    }
}
