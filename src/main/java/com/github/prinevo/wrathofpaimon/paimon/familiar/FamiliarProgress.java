/*
 * Works out whether a player has met three prerequisites: a resolved spy quest, the reward step of
 * all six listed blacksmith jobs, and a mythic forge affix. refresh combines the stored flags in
 * FamiliarProgressData with live checks of the spy story step, each smith job's step and the
 * inventory, and returns a Status snapshot. Spy quest events store the spy flag for three outcomes
 * and then refresh, and each server player refreshes every 20 ticks. The only flags written here
 * are spy (by spyProgress) and mythic (by recordMythic and refresh); a live spy or blacksmith
 * result is never stored.
 */
package com.github.prinevo.wrathofpaimon.paimon.familiar;

import com.github.prinevo.wrathofpaimon.paimon.spy.SpyQuest;
import com.github.prinevo.wrathofpaimon.paimon.spy.SpyQuestEvent;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.AffixData;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.ForgeRarity;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.ForgeSavedData;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.SmithJobs;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "wrathofpaimon")
public final class FamiliarProgress {
    private FamiliarProgress() {
    }

    /**
     * Jobs that must all reach REWARDED; the array length is blacksmithTotal, and its order sets
     * the order of names in missingText.
     */
    private static final SmithJobs.Job[] REQUIRED_SMITH_JOBS = {
            SmithJobs.Job.BOOKS,
            SmithJobs.Job.FIELD_TEST,
            SmithJobs.Job.IRON_DELIVERY,
            SmithJobs.Job.GOLD_DELIVERY,
            SmithJobs.Job.CULT_HUNT,
            SmithJobs.Job.AZAZEL_BOSS,
    };

    /**
     * blacksmithMissing is empty exactly when blacksmithDone equals blacksmithTotal, as refresh
     * builds it.
     */
    public record Status(
            boolean spyResolved,
            int blacksmithDone,
            int blacksmithTotal,
            boolean mythicObtained,
            List<SmithJobs.Job> blacksmithMissing
    ) {
        public boolean ready() {
            return spyResolved && blacksmithDone >= blacksmithTotal && mythicObtained;
        }

        /**
         * Parts are joined with "; " and job names with ", ". For example, with the spy resolved,
         * FIELD_TEST and CULT_HUNT missing and no mythic, this gives "Blacksmith jobs: Weapon
         * Test, Cult Fighters; Mythic forge affix". It returns an empty string when nothing is
         * missing.
         */
        public String missingText() {
            List<String> missing = new ArrayList<>();
            if (!spyResolved) missing.add("Spy quest");
            if (!blacksmithMissing.isEmpty()) {
                List<String> names = new ArrayList<>();
                for (SmithJobs.Job job : blacksmithMissing) names.add(jobName(job));
                missing.add("Blacksmith jobs: " + String.join(", ", names));
            }
            if (!mythicObtained) missing.add("Mythic forge affix");
            return String.join("; ", missing);
        }
    }

    public static void recordMythic(ServerPlayer player, AffixData roll) {
        // A null player, a null roll or any rarity other than MYTHIC leaves the data untouched.
        if (player == null || roll == null || roll.rarity() != ForgeRarity.MYTHIC) return;
        FamiliarProgressData.get(player.server).markMythic(player.getUUID());
    }

    /**
     * Spy and blacksmith states are recomputed live on each call unless their flag is stored. Mythic
     * is sticky too: once stored it stays true after the item leaves the inventory.
     */
    public static Status refresh(ServerPlayer player) {
        FamiliarProgressData data = FamiliarProgressData.get(player.server);
        boolean spy = data.spyResolved(player.getUUID()) || spyResolvedLive(player);
        // A stored blacksmith flag skips the per-job lookup and counts as nothing missing.
        List<SmithJobs.Job> smithMissing = data.blacksmithComplete(player.getUUID()) ? List.of() : smithMissingJobs(player);
        // Example: two jobs missing gives 6 - 2 = 4 done.
        int smithDone = REQUIRED_SMITH_JOBS.length - smithMissing.size();
        boolean smith = smithMissing.isEmpty();
        boolean mythic = data.mythicObtained(player.getUUID()) || hasMythic(player);
        // The mythic flag is stored the first time it is seen in the inventory, so it stays true
        // after the item is gone.
        if (mythic && !data.mythicObtained(player.getUUID())) data.markMythic(player.getUUID());
        return new Status(spy, smith ? REQUIRED_SMITH_JOBS.length : smithDone, REQUIRED_SMITH_JOBS.length, mythic, smith
                ? List.of()
                : List.copyOf(smithMissing));
    }

    @SubscribeEvent
    public static void spyProgress(SpyQuestEvent event) {
        if (event.player() == null) return;
        // Only these three outcomes store the spy flag; other outcomes still refresh, and refresh
        // can find the quest resolved live without storing it.
        if (event.outcome() == SpyQuestEvent.Outcome.CONTRACT_COMPLETED
                || event.outcome() == SpyQuestEvent.Outcome.CULT_JOINED
                || event.outcome() == SpyQuestEvent.Outcome.PAIMON_FOLLOWUP) {
            FamiliarProgressData.get(event.player().server).markSpy(event.player().getUUID());
        }
        // The returned Status is dropped; the call matters only for storing a mythic found in the
        // inventory.
        refresh(event.player());
    }

    @SubscribeEvent
    public static void playerTick(PlayerTickEvent.Post event) {
        if (event.getEntity().level().isClientSide()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The modulo limits the inventory scan and saved-data lookups to one tick in twenty per
        // player.
        if (player.tickCount % 20 == 0) refresh(player);
    }

    private static boolean spyResolvedLive(ServerPlayer player) {
        String step = SpyQuest.data(player).story().get(player.getUUID()).step().name();
        return switch (step) {
            case "REWARDED", "COMPLETED", "LEGACY_REWARDED", "CULT_DECLINED", "SPY_REPORTED", "SPY_DEAD",
                 "PAIMON_FOLLOWUP", "COMPLETED_CONTRACT", "COMPLETED_CULT" -> true;
            // Names outside the list count if they contain COMPLETE, REWARD or FOLLOWUP, so a step
            // such as X_COMPLETE also resolves; CULT_DECLINED, SPY_REPORTED and SPY_DEAD count
            // only because they are listed.
            default -> step.contains("COMPLETE") || step.contains("REWARD") || step.contains("FOLLOWUP");
        };
    }

    private static List<SmithJobs.Job> smithMissingJobs(ServerPlayer player) {
        SmithJobs jobs = ForgeSavedData.get(player).jobs;
        List<SmithJobs.Job> missing = new ArrayList<>();
        for (SmithJobs.Job job : REQUIRED_SMITH_JOBS) {
            // Any step other than REWARDED lists the job as missing, even if the job's work is
            // done.
            if (jobs.get(player.getUUID(), job).step() != SmithJobs.Step.REWARDED) missing.add(job);
        }
        return missing;
    }

    private static String jobName(SmithJobs.Job job) {
        return switch (job) {
            case BOOKS -> "Cursed Books";
            case FIELD_TEST -> "Weapon Test";
            case IRON_DELIVERY -> "Iron + Coal";
            case GOLD_DELIVERY -> "Gold + Copper";
            case CULT_HUNT -> "Cult Fighters";
            case AZAZEL_BOSS -> "Azazel Contract";
            // Jobs without a display label fall back to their enum constant name.
            default -> job.name();
        };
    }

    private static boolean hasMythic(ServerPlayer player) {
        // Checks every slot of the player's inventory container by index and stops at the first
        // mythic stack.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (isMythic(player.getInventory().getItem(i))) return true;
        }
        return false;
    }

    private static boolean isMythic(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        // A stack with no affix data (null) does not count.
        AffixData affix = AffixData.read(stack);
        return affix != null && affix.rarity() == ForgeRarity.MYTHIC;
    }
}
