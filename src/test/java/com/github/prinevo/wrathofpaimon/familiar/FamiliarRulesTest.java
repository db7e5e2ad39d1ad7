/*
 * Checks the familiar's rules. Some tests call the signet, manager and progress helpers directly
 * on item stacks and players, and others play scripts in a session. Each test starts a fresh
 * session in its own temp world and ticks once. summon adds a mob and reads its id from the log,
 * and shoot fires a moth's poison orb at any living target and runs the ticks for it to land. The
 * tests cover the signet's stages, souls and cooldown, which player holds a binding, the gate of
 * spy, blacksmith and Mythic affix progress, whom orbs may hurt, and which kills give credit.
 */
package com.github.prinevo.wrathofpaimon.familiar;

import static com.github.prinevo.wrathofpaimon.paimon.familiar.FamiliarSignetItem.Stage.BOUND;
import static com.github.prinevo.wrathofpaimon.paimon.familiar.FamiliarSignetItem.Stage.EMPTY;
import static com.github.prinevo.wrathofpaimon.paimon.familiar.FamiliarSignetItem.Stage.SATED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;

import com.github.prinevo.wrathofpaimon.Session;
import com.github.prinevo.wrathofpaimon.paimon.familiar.CultAzazelBridge;
import com.github.prinevo.wrathofpaimon.paimon.familiar.FamiliarContent;
import com.github.prinevo.wrathofpaimon.paimon.familiar.FamiliarManager;
import com.github.prinevo.wrathofpaimon.paimon.familiar.FamiliarPoisonOrbEntity;
import com.github.prinevo.wrathofpaimon.paimon.familiar.FamiliarProgress;
import com.github.prinevo.wrathofpaimon.paimon.familiar.FamiliarProgressData;
import com.github.prinevo.wrathofpaimon.paimon.familiar.FamiliarSignetItem;
import com.github.prinevo.wrathofpaimon.paimon.familiar.MothFamiliarEntity;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.AffixData;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.Affixes;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.ForgeRarity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the familiar rests on: the signet's stages and souls, the one holder of a binding, the wizard's gate, orbs, credit. */
class FamiliarRulesTest {
    @TempDir
    Path world;
    Session game;

    /**
     * Runs before each test, so every test gets its own session on its fresh temp world.
     */
    @BeforeEach
    void start() {
        game = new Session(world);
        game.run("tick 1");
    }

    /**
     * The session's only player, looked up anew on each call.
     */
    ServerPlayer player() {
        return game.game.server().getPlayerList().getPlayers().get(0);
    }

    LivingEntity summon(String id, String pos) {
        // Reads the new entity's id from the log: splitting "[entity] added minecraft:skeleton
        // #42\n" on # or a newline gives "42" as the second piece. If no such line is logged,
        // indexOf returns -1 and substring throws.
        String out = game.run("/summon " + id + " " + pos, "tick 1");
        int at = out.indexOf("[entity] added " + id + " #");
        return (LivingEntity) player().level().getEntity(Integer.parseInt(out.substring(at).split("[#\n]")[1]));
    }

    /** A poison orb of the moth flying at the entity from a block and a half away. */
    void shoot(MothFamiliarEntity moth, Entity target) {
        // The orb starts one block up and 1.5 blocks to the target's -z side. It then flies along
        // +z at 0.5 blocks a tick with no spread, so it reaches the target within the 5 ticks that
        // follow.
        FamiliarPoisonOrbEntity orb = FamiliarContent.poisonOrb().create(player().level());
        orb.setOwner(moth);
        orb.moveTo(target.getX(), target.getY() + 1, target.getZ() - 1.5, 0, 0);
        orb.shoot(0, 0, 1, 0.5F, 0);
        player().level().addFreshEntity(orb);
        game.run("tick 5");
    }

    @Test
    void theSignetFillsInStagesAndSpendsItsSouls() {
        ItemStack signet = FamiliarSignetItem.empty(UUID.randomUUID());
        assertTrue(FamiliarSignetItem.isEmptyItem(signet) && !FamiliarSignetItem.isBound(signet));
        FamiliarSignetItem.markPowerful(signet);
        CultAzazelBridge.requiredBossIds().forEach(id -> FamiliarSignetItem.markBossSoul(signet, id));
        // The powerful soul and every required boss soul are set, yet 99 cult kills still leave
        // the stage at EMPTY.
        for (int kill = 0; kill < 99; kill++) {
            FamiliarSignetItem.addCultKill(signet);
        }
        FamiliarSignetItem.refreshStage(signet);
        assertEquals(EMPTY, FamiliarSignetItem.stage(signet), "99 cult kills are not enough");
        // Two more kills would make 101, but the count stops at 100, which is enough for SATED.
        FamiliarSignetItem.addCultKill(signet);
        FamiliarSignetItem.addCultKill(signet);
        assertEquals(100, FamiliarSignetItem.cultKills(signet));
        FamiliarSignetItem.refreshStage(signet);
        assertEquals(SATED, FamiliarSignetItem.stage(signet));

        FamiliarSignetItem.setSouls(signet, 10);
        // Adding a negative amount leaves the souls at 10.
        FamiliarSignetItem.addSouls(signet, -5);
        assertEquals(10, FamiliarSignetItem.souls(signet));
        // Spending compares with a small tolerance, so spending 10.00000005 out of 10 succeeds and
        // empties the signet. Nothing can then be spent from 0.
        assertTrue(FamiliarSignetItem.spend(signet, 10.00000005), "within the tolerance");
        assertEquals(0, FamiliarSignetItem.souls(signet));
        assertFalse(FamiliarSignetItem.spend(signet, 1));
        FamiliarSignetItem.setSouls(signet, 42);
        // An unbound signet reports no respawn cooldown, whatever was set on it.
        FamiliarSignetItem.setDeathCooldown(signet, 100, 600);
        assertEquals(0, FamiliarSignetItem.respawnCooldownRemaining(signet, 100), "only a bound signet cools down");

        // Finishing keeps the souls and source wizard and yields a bound, summoned signet.
        // Finishing that signet again keeps its binding.
        ItemStack bound = FamiliarSignetItem.finish(signet, true);
        assertTrue(FamiliarSignetItem.isBound(bound) && FamiliarSignetItem.summoned(bound));
        assertEquals(42, FamiliarSignetItem.souls(bound));
        assertEquals(FamiliarSignetItem.sourceWizard(signet), FamiliarSignetItem.sourceWizard(bound));
        assertEquals(FamiliarSignetItem.binding(bound), FamiliarSignetItem.binding(FamiliarSignetItem.finish(bound, false)));
        FamiliarSignetItem.startDeathCooldown(bound, 100);
        // A cooldown started at tick 100 has 500 ticks left at tick 200, so it runs 600 ticks in
        // all.
        assertEquals(500, FamiliarSignetItem.respawnCooldownRemaining(bound, 200));
        FamiliarSignetItem.completeTaskOne(bound);
        FamiliarSignetItem.refreshStage(bound);
        assertEquals(BOUND, FamiliarSignetItem.stage(bound));

        // A Soulbound Signet from the creative tab gets its own binding once it is held.
        game.run("give wrathofpaimon:familiar_signet", "give wrathofpaimon:familiar_signet", "tick 1");
        ItemStack first = player().getInventory().getItem(0);
        ItemStack second = player().getInventory().getItem(1);
        assertTrue(FamiliarSignetItem.isBound(first) && FamiliarSignetItem.isBound(second));
        assertFalse(FamiliarSignetItem.binding(first).equals(FamiliarSignetItem.binding(second)));
    }

    @Test
    void aBindingHasAHolderOnlyWhenOneSignetOfALivePlayerCarriesIt() {
        game.run("/wopfamiliar give Player finished", "tick 1");
        ItemStack signet = player().getInventory().getItem(0);
        UUID binding = FamiliarSignetItem.binding(signet);
        // uniqueHolder returns the player and the very stack that carries the binding; an unknown
        // binding has no holder.
        FamiliarManager.Holder holder = FamiliarManager.uniqueHolder(game.game.server(), binding);
        assertSame(player(), holder.player());
        assertSame(signet, holder.stack());
        assertNull(FamiliarManager.uniqueHolder(game.game.server(), UUID.randomUUID()));

        // A copy of the signet in slot 5 makes two carriers, so there is no holder.
        player().getInventory().setItem(5, signet.copy());
        assertNull(FamiliarManager.uniqueHolder(game.game.server(), binding), "two copies");
        player().getInventory().setItem(5, ItemStack.EMPTY);
        // In spectator mode the player holds nothing; back in survival the holder returns.
        game.run("/gamemode spectator");
        assertNull(FamiliarManager.uniqueHolder(game.game.server(), binding), "a spectator holds nothing");
        game.run("/gamemode survival");
        assertNotNull(FamiliarManager.uniqueHolder(game.game.server(), binding));
    }

    @Test
    void theWizardsGateWantsTheSpyTheBlacksmithAndAMythicAffix() {
        FamiliarProgressData data = FamiliarProgressData.get(game.game.server());
        FamiliarProgress.Status status = FamiliarProgress.refresh(player());
        assertFalse(status.ready() || status.spyResolved() || status.mythicObtained());
        // A new player has six blacksmith entries missing.
        assertEquals(6, status.blacksmithMissing().size());

        // Flags stored in the saved progress data count as done on their own.
        data.markSpy(player().getUUID());
        data.markBlacksmith(player().getUUID());
        status = FamiliarProgress.refresh(player());
        assertTrue(status.spyResolved(), "the stored spy flag counts");
        assertEquals(6, status.blacksmithDone());
        assertTrue(status.blacksmithMissing().isEmpty(), "the stored blacksmith flag counts");
        assertFalse(status.ready());

        // The forge records each roll: only a Mythic one opens the gate, and it stays open.
        FamiliarProgress.recordMythic(player(), new AffixData(Affixes.ALL.get(0), ForgeRarity.RARE, 1, UUID.randomUUID()));
        assertFalse(FamiliarProgress.refresh(player()).mythicObtained());
        FamiliarProgress.recordMythic(player(), new AffixData(Affixes.ALL.get(0), ForgeRarity.MYTHIC, 1, UUID.randomUUID()));
        assertTrue(FamiliarProgress.refresh(player()).ready());

        // Resetting the prerequisites clears the stored spy flag.
        data.resetPrerequisites(player().getUUID());
        assertFalse(FamiliarProgress.refresh(player()).spyResolved());
    }

    @Test
    void poisonOrbsHitAndPoisonOnlyValidTargets() {
        game.run("/wopfamiliar give Player finished", "tick 1", "/wopfamiliar summon Player", "tick 1");
        MothFamiliarEntity moth = player().level().getEntitiesOfClass(MothFamiliarEntity.class, player().getBoundingBox().inflate(9)).get(0);
        // A skeleton starts at 20 health; one orb leaves it at 15 and poisoned.
        LivingEntity skeleton = summon("minecraft:skeleton", "10 64 10");
        shoot(moth, skeleton);
        assertEquals(15, skeleton.getHealth());
        assertTrue(skeleton.hasEffect(MobEffects.POISON));

        LivingEntity wizard = summon("wrathofpaimon:castle_wizard", "-10 64 10");
        // A mini moth that shares the first moth's binding.
        MothFamiliarEntity mini = FamiliarContent.moth().create(player().level());
        mini.setBinding(moth.binding());
        mini.setMini(true, 500);
        mini.moveTo(10, 64, -10, 0, 0);
        player().level().addFreshEntity(mini);
        game.run("/tp -10 64 -10");
        // The wizard, the mini moth and the player must all stay at full health with no poison.
        for (LivingEntity target : new LivingEntity[] {wizard, mini, player()}) {
            shoot(moth, target);
            assertEquals(target.getMaxHealth(), target.getHealth(), target.toString());
            assertFalse(target.hasEffect(MobEffects.POISON), target.toString());
        }

        // An orb whose moth has no holder does no harm.
        LivingEntity other = summon("minecraft:skeleton", "20 64 20");
        // Rebinding the moth to a random UUID leaves it without a holder, so its orb does no
        // damage.
        moth.setBinding(UUID.randomUUID());
        shoot(moth, other);
        assertEquals(20, other.getHealth());
    }

    @Test
    void onlyThePlayersOwnKillsCountAsPowerfulOrForTheCult() {
        // Slot 0 gets an empty signet, and slot 1 gets the finished one whose moth is summoned.
        game.run("/wopfamiliar give Player empty", "/wopfamiliar give Player finished", "tick 1", "/wopfamiliar summon Player", "tick 1");
        ItemStack hollow = player().getInventory().getItem(0);
        MothFamiliarEntity moth = player().level().getEntitiesOfClass(MothFamiliarEntity.class, player().getBoundingBox().inflate(9)).get(0);
        LivingEntity giant = summon("minecraft:skeleton", "10 64 10");
        // Raising max health to 250 and then setting health to 1 gives a mob with a large maximum
        // health that one orb kills.
        giant.getAttribute(Attributes.MAX_HEALTH).setBaseValue(250);
        giant.setHealth(1);
        // The cultist is a mob from the netherman namespace.
        LivingEntity cultist = summon("netherman:guardian", "-10 64 10");
        cultist.setHealth(1);
        shoot(moth, giant);
        shoot(moth, cultist);
        assertFalse(giant.isAlive() || cultist.isAlive());
        // The moth's two kills give 280 souls to the empty signet, but neither counts as a
        // powerful soul or a cult kill.
        assertEquals(280, FamiliarSignetItem.souls(hollow), "the moth's kills add souls");
        assertFalse(FamiliarSignetItem.powerfulSoul(hollow));
        assertEquals(0, FamiliarSignetItem.cultKills(hollow));

        giant = summon("minecraft:skeleton", "1 64 1");
        giant.getAttribute(Attributes.MAX_HEALTH).setBaseValue(250);
        giant.setHealth(1);
        // The player's own attack kills the second giant. That counts as a powerful soul and adds
        // 250 souls, taking the total from 280 to 530.
        game.run("attack " + giant.getId(), "tick 1");
        assertTrue(FamiliarSignetItem.powerfulSoul(hollow));
        assertEquals(530, FamiliarSignetItem.souls(hollow));
    }
}
