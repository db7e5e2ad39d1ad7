/*
 * Runs a blacksmith reroll on both sides: one single-item input slot above the player's inventory,
 * plus six integer data slots synced to the client. The server checks castle scope, nonce, owner,
 * distance and the cooldown or rare-roll balance. It then writes the rolled affixes to the item,
 * spends the roll and starts a timed reveal that blocks clicks, drags and shift-moves.
 * broadcastChanges refreshes the synced values from the scoped ForgeSavedData, and the client
 * derives cooldown, progress and availability from them.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith;

import com.github.prinevo.wrathofpaimon.finish.npc.CastleNpcContexts;
import com.github.prinevo.wrathofpaimon.paimon.familiar.FamiliarProgress;
import com.github.prinevo.wrathofpaimon.paimon.spy.SpyContent;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Owner-bound, server-revalidated Blacksmith reveal. */
public final class ForgeMenu extends AbstractContainerMenu {
    private final SimpleContainer input = new SimpleContainer(1);
    /**
     * nonce ties roll requests to this menu instance; rareReward makes the roll cost a rare roll
     * instead of the cooldown.
     */
    private final Player owner; private final UUID smith; public final UUID nonce; public final boolean rareReward;
    /**
     * Castle context captured at construction for server players; it stays null on the client.
     */
    private UUID wopCastleScope;
    /**
     * data holds, in order: the low and high 16 bits of cooldown seconds, reveal ticks left,
     * reveal length, rare rolls, and the worked flag. worked allows one roll per menu; revealUntil
     * is a game-time tick.
     */
    private final int[] data = new int[6]; private boolean worked; private long revealUntil;

    public ForgeMenu(int id, Inventory inv, FriendlyByteBuf buf) { this(
            id, inv, buf.readUUID(), buf.readUUID(), buf.readBoolean());
        if (inv.player instanceof ServerPlayer wopPlayer) wopCastleScope = CastleNpcContexts.current(wopPlayer); }
    public ForgeMenu(int id, Inventory inv, CastleBlacksmithEntity smith) {
        this(id, inv, smith.getUUID(), UUID.randomUUID());
        if (inv.player instanceof ServerPlayer wopPlayer) wopCastleScope = CastleNpcContexts.current(wopPlayer); }
    public ForgeMenu(int id, Inventory inv, UUID smith, UUID nonce) {
        this(id, inv, smith, nonce, false);
        if (inv.player instanceof ServerPlayer wopPlayer) wopCastleScope = CastleNpcContexts.current(wopPlayer); }
    public ForgeMenu(int id, Inventory inv, UUID smith, UUID nonce, boolean rareReward) {
        super(SpyContent.forgeMenu(), id); if (inv.player instanceof ServerPlayer wopPlayer) wopCastleScope = CastleNpcContexts.current(wopPlayer); owner = inv.player; this.smith = smith;
        this.nonce = nonce; this.rareReward = rareReward;
        addSlot(new Slot(input, 0, 24, 102) {
            @Override public boolean mayPlace(ItemStack stack) {
                // Only items with a non-empty affix pool are accepted, and nothing can enter or
                // leave during a reveal.
                return !rolling() && !Affixes.pool(stack).isEmpty();
            }
            @Override public boolean mayPickup(Player player) { return !rolling(); }
            @Override public int getMaxStackSize() { return 1; }
        });
        for (int row = 0; row < 3; row++) for (int col = 0; col < 9; col++)
            addSlot(new Slot(inv, col + row * 9 + 9, 27 + col * 18, 140 + row * 18));
        for (int col = 0; col < 9; col++) addSlot(new Slot(inv, col, 27 + col * 18, 198));
        for (int i = 0; i < data.length; i++) addDataSlot(DataSlot.shared(data, i));
    }

    public ItemStack item() { return input.getItem(0); }
    /**
     * The client relies on the synced tick count; the server compares game time with revealUntil.
     */
    public boolean rolling() { return owner.level().isClientSide ? data[2] > 0
            : owner.level().getGameTime() < revealUntil; }
    /**
     * Example: 86400 seconds arrives as low 20864 and high 1, rebuilt as 20864 + 65536.
     */
    public long secondsLeft() { return (data[0] & 0xFFFFL) | ((data[1] & 0xFFFFL) << 16); }
    /**
     * Example: a reveal length of 70 with 35 ticks left gives 0.5; before any reveal starts the
     * result is 0.
     */
    public float progress() { return data[3] == 0 ? 0 : 1F - data[2] / (float) data[3]; }
    public int rareRolls() { return data[4]; } public boolean finished() { return data[5] != 0; }
    public boolean available() { return !finished() && (rareReward ? rareRolls() > 0 : secondsLeft() == 0); }

    @Override public boolean stillValid(Player player) {
        // Only the owner may use the menu; the server also needs a living blacksmith within 8
        // blocks (64 squared) and in line of sight.
        if (player != owner || !player.isAlive() || player.isSpectator()) return false;
        if (player.level().isClientSide) return true;
        Entity entity = ((ServerPlayer) player).serverLevel().getEntity(smith);
        return entity instanceof CastleBlacksmithEntity && entity.isAlive()
                && player.distanceToSqr(entity) <= 64 && player.hasLineOfSight(entity);
    }

    /** Commits the rolled affixes to the item before broadcasting the reveal. */
    public void roll(ServerPlayer player, UUID ticket) {
        // A menu with no scope, or a player now in a different castle context, cannot roll.
        if (wopCastleScope == null || !wopCastleScope.equals(CastleNpcContexts.current(player))) return;
        // In order: the ticket must match this menu's nonce, the menu must be open and valid, no
        // reveal may be running, no earlier roll made, and exactly one item with an affix pool
        // present.
        if (!ticket.equals(nonce) || player.containerMenu != this || !stillValid(player)
                || rolling() || worked || item().getCount() != 1
                || Affixes.pool(item()).isEmpty()) return;
        var data = wopForgeData(player.server);
        // Only a pre-check; the actual payment happens after the roll is computed.
        if (rareReward ? data.jobs.rolls(player.getUUID()) <= 0
                : data.clock.remaining(player.getUUID(), System.currentTimeMillis()) > 0) return;
        var result = Affixes.roll(item(), player.getRandom(),
                rareReward ? ForgeRarity.RARE : ForgeRarity.COMMON);
        // Payment comes after rolling but before writing, so a failed spend or claim leaves the
        // item untouched. With the default 24 hours the claim lasts 86,400,000 ms.
        if (rareReward) { if (!data.jobs.spendRoll(player.getUUID())) return; }
        else if (!data.clock.claim(player.getUUID(), System.currentTimeMillis(),
                CastleConfig.COOLDOWN_HOURS.get() * 3_600_000L)) return;
        result.write(item()); FamiliarProgress.recordMythic(player, result);
        // worked blocks a second roll from this menu even after the reveal ends.
        input.setChanged(); data.setDirty(); worked = true;
        int ticks = CastleConfig.ANIMATION_TICKS.get(); revealUntil = player.level().getGameTime() + ticks;
        this.data[3] = ticks;
        ((CastleBlacksmithEntity) player.serverLevel().getEntity(smith)).forge(ticks);
        BlacksmithForgeFx.start((CastleBlacksmithEntity) player.serverLevel().getEntity(smith), ticks);
        // Pushes the new state at once instead of waiting for the next tick.
        broadcastChanges();
    }

    @Override public void broadcastChanges() {
        if (owner instanceof ServerPlayer player) {
            var data = wopForgeData(player.server);
            // Rounds up: 1 ms left shows as 1 second, while 0 ms shows as 0.
            long seconds = (data.clock.remaining(player.getUUID(), System.currentTimeMillis())
                    + 999) / 1000; this.data[4] = data.jobs.rolls(player.getUUID());
            this.data[5] = worked ? 1 : 0;
            // Split into two 16-bit halves because data slot values travel as shorts.
            this.data[0] = (int) (seconds & 0xFFFFL); this.data[1] = (int) (seconds >>> 16);
            // Clamped so a finished reveal reads 0 rather than a negative number.
            this.data[2] = (int) Math.max(0, revealUntil - player.level().getGameTime());
        }
        super.broadcastChanges();
    }
    @Override public void clicked(int slot, int button, ClickType type, Player player) {
        // Every click is ignored while a reveal runs.
        if (!rolling()) super.clicked(slot, button, type, player); }
    @Override public boolean canDragTo(Slot slot) { return !rolling() && super.canDragTo(slot); }
    @Override public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        return !rolling() && super.canTakeItemForPickAll(stack, slot); }
    @Override public ItemStack quickMoveStack(Player player, int index) {
        if (rolling() || index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index); if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem(), copy = stack.copy();
        // The input slot moves into the inventory, trying the last slots first; any inventory slot
        // moves into the input slot, which holds one item.
        if (index == 0 ? !moveItemStackTo(stack, 1, slots.size(), true)
                : !moveItemStackTo(stack, 0, 1, false)) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY); else slot.setChanged();
        slot.onTake(player, stack); return copy;
    }
    @Override public void removed(Player player) {
        // Server only: hands the input item back to the player when the menu closes.
        super.removed(player); if (!player.level().isClientSide) clearContainer(player, input); }

private ForgeSavedData wopForgeData(MinecraftServer server) {
    // Throws when no castle scope was captured, as on the client.
    if (wopCastleScope == null) throw new IllegalStateException("Missing server Smith context");
    return ForgeSavedData.get(server, wopCastleScope);
}
}
