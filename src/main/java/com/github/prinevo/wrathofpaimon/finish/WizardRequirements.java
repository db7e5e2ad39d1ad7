/*
 * Builds the text that tells a player what they still lack before the Wizard, one requirement per
 * line and joined with newlines. The Status object decides which requirements appear. For each
 * Blacksmith job still missing, the player's progress in the forge saved data decides how that
 * job's line is worded. If nothing is missing, the result is an empty string.
 */
package com.github.prinevo.wrathofpaimon.finish;

import com.github.prinevo.wrathofpaimon.paimon.familiar.FamiliarProgress;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.ForgeSavedData;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.SmithJobs;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.SmithQuest;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Renders the Wizard's missing requirements as concrete, actionable lines. */
public final class WizardRequirements {
    private WizardRequirements() {
    }

    /**
     * Lines always come in the same order: the Spy requirement, then each missing job in the order
     * status.blacksmithMissing() gives them, then the Mythic affix.
     */
    public static String missing(ServerPlayer player, FamiliarProgress.Status status) {
        final List<String> lines = new ArrayList<>();
        if (!status.spyResolved()) {
            lines.add("Settle the Spy's business first. Finish his contract, or reveal him to Paimon after sparing Paimon.");
        }
        // The job store is looked up once and then reused for every job in the loop.
        final SmithJobs jobs = ForgeSavedData.get(player).jobs;
        for (final SmithJobs.Job job : status.blacksmithMissing()) {
            final var progress = jobs.get(player.getUUID(), job);
            // READY means the job's work is done but the reward is still waiting, so the player
            // only gets a reminder to collect it; continue skips the accept prefix and the task
            // text.
            if (progress.step() == SmithJobs.Step.READY) {
                lines.add("You've finished the Blacksmith's " + title(job) + ". Go back and collect your reward.");
                continue;
            }
            // Only a job still in the AVAILABLE step gets the "Accept ... first." prefix; any
            // other step gets none, so the task text stands alone.
            final String accept = progress.step() == SmithJobs.Step.AVAILABLE
                    ? "Accept the Blacksmith's " + title(job) + " first. "
                    : "";
            // Clamping keeps the progress shown from going past the goal, so a count of 25 with 20
            // required shows as 20/20.
            final int count = Math.min(progress.count(), job.required);
            final String task = switch (job) {
                case BOOKS -> "Kill " + job.required + " Cursed Books for him. You've killed "
                        + count + "/" + job.required + ".";
                case FIELD_TEST -> "Kill " + job.required
                        + " hostile mobs with direct melee hits from an affixed weapon. Progress: "
                        + count + "/" + job.required + ".";
                case CULT_HUNT -> "Kill " + job.required + " Cult fighters for him. Progress: "
                        + count + "/" + job.required + ".";
                case AZAZEL_BOSS -> "Defeat Azazel for the Blacksmith's contract, then collect the reward. Progress: "
                        + count + "/" + job.required + ".";
                case IRON_DELIVERY, GOLD_DELIVERY -> "Bring him " + delivery(job)
                        + ", then collect your reward.";
                // Any other job constant falls back to this generic line.
                default -> "Finish that job and collect the Blacksmith's reward.";
            };
            lines.add(accept + task);
        }
        if (!status.mythicObtained()) {
            lines.add("You also need to obtain a Mythic affix from the Blacksmith. Roll one at his forge.");
        }
        return String.join("\n", lines);
    }

    /**
     * Gives each job a readable name; a job not listed here shows its enum constant name.
     */
    private static String title(SmithJobs.Job job) {
        return switch (job) {
            case BOOKS -> "Cursed Books job";
            case FIELD_TEST -> "Weapon Test";
            case CULT_HUNT -> "Cult Hunt";
            case AZAZEL_BOSS -> "Azazel contract";
            case IRON_DELIVERY -> "Iron and Coal delivery";
            case GOLD_DELIVERY -> "Gold and Copper delivery";
            default -> job.name();
        };
    }

    /**
     * Writes each required stack as its count and display name and joins them with " and ", so two
     * stacks give "N first and M second". An empty requirement list falls back to a generic
     * phrase.
     */
    private static String delivery(SmithJobs.Job job) {
        final List<String> parts = new ArrayList<>();
        for (final ItemStack stack : SmithQuest.requirements(job)) {
            parts.add(stack.getCount() + " " + stack.getHoverName().getString());
        }
        return parts.isEmpty() ? "the requested materials" : String.join(" and ", parts);
    }
}
