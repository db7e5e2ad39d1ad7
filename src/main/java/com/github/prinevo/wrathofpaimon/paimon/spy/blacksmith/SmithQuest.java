/*
 * Connects smith job state to the game. It reads the forge clock, credits kills from drop events
 * to every castle's store, and runs deliveries and claims. Each player action first simulates the
 * inventory exchange, then updates job state, and writes the items back only when both succeed.
 * Every change marks the ForgeSavedData dirty so it is saved.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith;

import com.github.prinevo.wrathofpaimon.finish.npc.CastleNpcContexts;
import com.github.prinevo.wrathofpaimon.paimon.spy.book.CursedBookEntity;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

@EventBusSubscriber(modid = "wrathofpaimon")
public final class SmithQuest {
    private SmithQuest() {
    }

    public static long now(ForgeSavedData d) {
        // When the clock's value differs from its stored high-water mark, the data is marked dirty
        // so the advanced clock is saved.
        long h = d.clock.highWater(), now = d.clock.now(System.currentTimeMillis());
        if (h != now) d.setDirty();
        return now;
    }

    public static boolean available(SmithJobs.Job j) {
        // Jobs that need cultists are offered only when CultHuntBridge reports them available.
        return !j.needsCult() || CultHuntBridge.available(j);
    }

    /**
     * Runs last, and also for cancelled drop events, so a kill is counted even if another handler
     * cancels the drops.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void death(LivingDropsEvent e) {
        // Only kills by a player who is neither in creative nor spectating count. Generic kill and
        // out-of-world damage are excluded.
        if (!(e.getSource().getEntity() instanceof ServerPlayer p) || p.isCreative() || p.isSpectator() || e.getSource().is(DamageTypes.GENERIC_KILL) || e.getSource().is(DamageTypes.FELL_OUT_OF_WORLD)) return;
        EnumSet<SmithJobs.Job> eligible = EnumSet.noneOf(SmithJobs.Job.class);
        if (e.getEntity() instanceof CursedBookEntity) eligible.addAll(EnumSet.of(SmithJobs.Job.BOOKS, SmithJobs.Job.DAILY_BOOKS));
        if (CultHuntBridge.fighter(e.getEntity())) eligible.addAll(EnumSet.of(SmithJobs.Job.CULT_HUNT, SmithJobs.Job.DAILY_HUNT));
        // FIELD_TEST needs a direct player attack on an Enemy, using a main-hand item that Affixes
        // treats as melee and that has AffixData.
        if (e.getEntity() instanceof Enemy && e.getSource().getDirectEntity() == p && e.getSource().is(DamageTypes.PLAYER_ATTACK)
                && Affixes.melee(p.getMainHandItem()) && AffixData.read(p.getMainHandItem()) != null) eligible.add(SmithJobs.Job.FIELD_TEST);
        // The kill is credited in every castle scope. credit changes nothing where the job is not
        // accepted, so data is marked dirty only where progress moved.
        for (var id : CastleNpcContexts.scopes(p.server)) { var d = ForgeSavedData.get(p.server, id); for (var j : eligible) if (d.jobs.credit(p.getUUID(), j, e.getEntity().getUUID())) d.setDirty(); }
    }

    public static List<ItemStack> requirements(SmithJobs.Job j) {
        return switch (j) {
            case IRON_DELIVERY -> List.of(new ItemStack(Items.RAW_IRON, 24), new ItemStack(Items.COAL, 16));
            case GOLD_DELIVERY -> List.of(new ItemStack(Items.RAW_GOLD, 16), new ItemStack(Items.RAW_COPPER, 32));
            case DAILY_SUPPLIES -> List.of(new ItemStack(Items.RAW_IRON, 12), new ItemStack(Items.COAL, 8));
            // Only delivery jobs ask for items.
            default -> List.of();
        };
    }

    public static List<ItemStack> materials(SmithJobs.Job j) {
        // This switch has no default, so adding a Job without a case here will not compile.
        return switch (j) {
            case BOOKS -> List.of(new ItemStack(Items.RAW_IRON, 8), new ItemStack(Items.RAW_GOLD, 4));
            case FIELD_TEST -> List.of(new ItemStack(Items.DIAMOND, 3), new ItemStack(Items.RAW_GOLD, 8));
            case IRON_DELIVERY -> List.of(new ItemStack(Items.DIAMOND, 2), new ItemStack(Items.LAPIS_LAZULI, 16));
            case GOLD_DELIVERY -> List.of(new ItemStack(Items.DIAMOND, 4), new ItemStack(Items.EMERALD, 8));
            case CULT_HUNT -> List.of(new ItemStack(Items.DIAMOND, 4), new ItemStack(Items.RAW_GOLD, 16));
            case AZAZEL_BOSS -> List.of(new ItemStack(Items.NETHERITE_INGOT, 1), new ItemStack(Items.DIAMOND, 8));
            case DAILY_SUPPLIES -> List.of(new ItemStack(Items.DIAMOND, 1), new ItemStack(Items.LAPIS_LAZULI, 8));
            case DAILY_BOOKS -> List.of(new ItemStack(Items.RAW_IRON, 8), new ItemStack(Items.RAW_GOLD, 2));
            case DAILY_HUNT -> List.of(new ItemStack(Items.RAW_GOLD, 8), new ItemStack(Items.EMERALD, 2));
        };
    }

    public static boolean deliver(ServerPlayer p, SmithJobs.Job j) {
        var d = ForgeSavedData.get(p);
        if (!j.delivery || d.jobs.get(p.getUUID(), j).step() != SmithJobs.Step.ACCEPTED) return false;
        // The payment is simulated on copies. Job state changes only if the payment fits, and the
        // inventory is written back only after that.
        var items = SmithInventory.exchange(p.getInventory().items, requirements(j), List.of());
        if (items.isEmpty() || !d.jobs.deliver(p.getUUID(), j)) return false;
        commit(p, items.get()); d.setDirty(); return true;
    }

    public static boolean claim(ServerPlayer p, SmithJobs.Job j, SmithJobs.Reward r) {
        var d = ForgeSavedData.get(p);
        if (d.jobs.get(p.getUUID(), j).step() != SmithJobs.Step.READY) return false;
        // A RARE_ROLL claim exchanges no items. A MATERIALS claim fails when the rewards do not
        // fit in the inventory.
        var items = SmithInventory.exchange(p.getInventory().items, List.of(), r == SmithJobs.Reward.MATERIALS ? materials(j) : List.of());
        // claim can still refuse, for example on roll overflow, in which case no items are
        // committed.
        if (items.isEmpty() || !d.jobs.claim(p.getUUID(), j, r, now(d))) return false;
        if (r == SmithJobs.Reward.MATERIALS) commit(p, items.get());
        d.setDirty(); return true;
    }

    private static void commit(ServerPlayer p, List<ItemStack> items) {
        // exchange keeps the list size, so each index maps straight onto the main inventory slot.
        for (int i = 0; i < items.size(); i++) p.getInventory().items.set(i, items.get(i));
        // Marks the inventory changed and broadcasts the open menu so the client sees the new
        // stacks.
        p.getInventory().setChanged(); p.containerMenu.broadcastChanges();
    }
}
