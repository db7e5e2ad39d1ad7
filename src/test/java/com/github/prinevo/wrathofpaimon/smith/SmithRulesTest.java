package com.github.prinevo.wrathofpaimon.smith;

import static com.github.prinevo.wrathofpaimon.smith.Smith.player;
import static com.github.prinevo.wrathofpaimon.smith.Smith.say;
import static com.github.prinevo.wrathofpaimon.smith.Smith.talk;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import com.github.prinevo.wrathofpaimon.Session;
import com.github.prinevo.wrathofpaimon.paimon.PortItemData;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.AffixData;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.ForgeClock;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.ForgeMenu;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.ForgeRarity;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.SmithJobs;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.SmithJobs.Job;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.SmithJobs.Reward;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.SmithJobs.Step;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the forge and the jobs rest on. */
class SmithRulesTest {
    private static final UUID P = UUID.randomUUID();

    @TempDir
    Path world;

    @Test
    void rarityFollowsTheWeightsFromItsFloorAndUnusableWeightsFallBack() {
        List<Integer> defaults = List.of(4800, 2800, 1500, 650, 220, 30);
        assertEquals(ForgeRarity.COMMON, ForgeRarity.choose(0, defaults));
        assertEquals(ForgeRarity.UNCOMMON, ForgeRarity.choose(0.5, defaults), "5000 of 10000: past Common's 4800");
        assertEquals(ForgeRarity.MYTHIC, ForgeRarity.choose(1, defaults));
        assertEquals(ForgeRarity.RARE, ForgeRarity.choose(0, defaults, ForgeRarity.RARE));
        assertEquals(ForgeRarity.LEGENDARY, ForgeRarity.choose(0.95, defaults, ForgeRarity.RARE), "2400 * 0.95 lands in Legendary");
        for (List<Double> bad : List.of(List.of(1.0), List.of(-1.0, 1.0, 1.0, 1.0, 1.0, 1.0), List.of(Double.NaN, 1.0, 1.0, 1.0, 1.0, 1.0),
                List.of(0.0, 0.0, 0.0, 0.0, 0.0, 0.0))) {
            assertEquals(ForgeRarity.UNCOMMON, ForgeRarity.choose(0.5, bad), "the default weights: " + bad);
        }
        assertEquals(ForgeRarity.EPIC, ForgeRarity.choose(0.7, List.of(1, 1, 1, 0, 0, 0), ForgeRarity.EPIC), "nothing weighs above the floor");
        assertEquals(ForgeRarity.MYTHIC, ForgeRarity.choose(0, List.of(0, 0, 0, 0, 0, 1)), "a tier of weight 0 is never picked");
    }

    @Test
    void affixDataReadsOnlyAWellFormedRollForAnItemItSuits() {
        Session.play(world);
        assertNull(AffixData.read(ItemStack.EMPTY));
        assertNull(AffixData.read(new ItemStack(Items.IRON_SWORD)));
        CompoundTag good = new CompoundTag();
        good.putInt("Version", 1);
        good.putString("Id", "cadence");
        good.putString("Rarity", "EPIC");
        good.putDouble("Power", 3);
        good.putUUID("Instance", P);
        assertEquals(0.75, read(Items.IRON_SWORD, good, t -> { }).power(), "capped at 0.75");
        assertNull(read(Items.IRON_HELMET, good, t -> { }), "a helmet takes no Cadence");
        List<Consumer<CompoundTag>> broken = List.of(t -> t.putString("Id", "haste"), t -> t.putInt("Version", 2), t -> t.remove("Instance"),
            t -> t.putDouble("Power", 0), t -> t.putDouble("Power", Double.NaN), t -> t.putString("Rarity", "DIVINE"));
        for (Consumer<CompoundTag> change : broken) {
            assertNull(read(Items.IRON_SWORD, good, change));
        }
    }

    static AffixData read(net.minecraft.world.item.Item item, CompoundTag roll, Consumer<CompoundTag> change) {
        ItemStack stack = new ItemStack(item);
        CompoundTag tag = roll.copy();
        change.accept(tag);
        PortItemData.update(stack, data -> data.put(AffixData.KEY, tag));
        return AffixData.read(stack);
    }

    @Test
    void forgeClockNeverRunsBackAndCooldownsCountRealTime() {
        ForgeClock clock = new ForgeClock();
        assertTrue(clock.claim(P, 1000, 500));
        assertFalse(clock.claim(P, 1200, 500), "still cooling down");
        assertEquals(300, clock.remaining(P, 1200));
        assertEquals(300, clock.remaining(P, 100), "a wall clock set back does not lengthen it");
        assertFalse(clock.claim(UUID.randomUUID(), 1200, 0));
        ForgeClock restored = ForgeClock.restore(clock.highWater(), clock.snapshot());
        assertEquals(0, restored.remaining(P, 1500), "offline time counts");
        assertThrows(ArithmeticException.class, () -> restored.claim(P, 2000, Long.MAX_VALUE));
    }

    @Test
    void jobsUnlockInOrderCountEachVictimOnceAndDailiesWaitADay() {
        SmithJobs jobs = new SmithJobs();
        assertFalse(jobs.unlocked(P, Job.FIELD_TEST) || jobs.unlocked(P, Job.GOLD_DELIVERY) || jobs.unlocked(P, Job.AZAZEL_BOSS)
            || jobs.unlocked(P, Job.DAILY_BOOKS));
        assertTrue(jobs.accept(P, Job.BOOKS) && !jobs.accept(P, Job.BOOKS));
        UUID book = UUID.randomUUID();
        assertTrue(jobs.credit(P, Job.BOOKS, book) && !jobs.credit(P, Job.BOOKS, book));
        for (int i = 1; i < 8; i++) {
            jobs.credit(P, Job.BOOKS, UUID.randomUUID());
        }
        assertEquals(Step.READY, jobs.get(P, Job.BOOKS).step());
        assertTrue(jobs.claim(P, Job.BOOKS, Reward.RARE_ROLL) && jobs.unlocked(P, Job.FIELD_TEST) && jobs.unlocked(P, Job.DAILY_BOOKS));
        assertFalse(jobs.unlocked(P, Job.GOLD_DELIVERY) || jobs.unlocked(P, Job.AZAZEL_BOSS));
        assertTrue(jobs.accept(P, Job.IRON_DELIVERY) && jobs.deliver(P, Job.IRON_DELIVERY) && jobs.claim(P, Job.IRON_DELIVERY, Reward.MATERIALS));
        assertTrue(jobs.unlocked(P, Job.GOLD_DELIVERY));
        assertEquals(1, jobs.rolls(P));

        assertFalse(jobs.accept(P, Job.DAILY_SUPPLIES), "dailies need the time");
        assertTrue(jobs.accept(P, Job.DAILY_SUPPLIES, 10) && !jobs.accept(P, Job.DAILY_BOOKS, 10), "one daily at a time");
        assertTrue(jobs.cancelDaily(P, Job.DAILY_SUPPLIES) && jobs.accept(P, Job.DAILY_SUPPLIES, 10));
        assertTrue(jobs.deliver(P, Job.DAILY_SUPPLIES) && !jobs.cancelDaily(P, Job.DAILY_SUPPLIES), "only an open daily is cancelled");
        assertTrue(jobs.claim(P, Job.DAILY_SUPPLIES, Reward.MATERIALS, 10));
        assertFalse(jobs.accept(P, Job.DAILY_BOOKS, 10 + SmithJobs.DAY - 1));
        assertTrue(jobs.accept(P, Job.DAILY_BOOKS, 10 + SmithJobs.DAY));
    }

    @Test
    void theForgeMenuRollsOnlyForItsOwnTicketScopeAndASuitedItem() {
        Session s = new Session(world);
        s.run("/summon wrathofpaimon:castle_blacksmith 2 64 2", "give minecraft:stone", "give minecraft:iron_sword", "tick 2");
        talk(s);
        say(s, "Forge");
        s.run("slot 28", "slot 0", "tick 1");
        ForgeMenu menu = (ForgeMenu) player(s).containerMenu;
        assertTrue(menu.item().isEmpty() && menu.getCarried().is(Items.STONE), "stone has no affix to take");
        s.run("slot 28", "slot 29", "slot 0", "tick 1");
        menu.roll(player(s), UUID.randomUUID());
        assertNull(AffixData.read(menu.item()), "another ticket");
        player(s).getPersistentData().putUUID("WopActiveCastle", UUID.randomUUID());
        menu.roll(player(s), menu.nonce);
        assertNull(AffixData.read(menu.item()), "the player's castle changed since the forge opened");
        s.run("/tp 12 64 0", "tick 1");
        assertFalse(player(s).containerMenu instanceof ForgeMenu, "out of the smith's reach the forge closes");
        assertNotNull(player(s).getInventory().items.stream().filter(i -> i.is(Items.IRON_SWORD)).findFirst().orElse(null));
    }
}
