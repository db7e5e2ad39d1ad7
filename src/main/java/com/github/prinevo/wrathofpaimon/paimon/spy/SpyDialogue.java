/*
 * Runs the server side of the castle conversations with the spy, the blacksmith and Paimon. The
 * open methods check that the player may talk to the entity, read story or job progress from saved
 * data, and pick a script line and a set of actions. showNode loads the JSON script, fills in
 * placeholders, stores the offered choices as a ticket in the shared TICKETS store, and sends a
 * node whose id is PREFIX plus the ticket nonce. When the client answers, choose() checks the
 * source again, takes the matching ticket and dispatches on the chosen action by entity type,
 * usually ending in another show or open call. forget, clear and expire manage the tickets, and
 * close drops them before telling the client to close.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy;

import com.github.prinevo.wrathofpaimon.finish.npc.CastleNpcContexts;
import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;
import com.github.prinevo.wrathofpaimon.paimon.frienddialogue.PaimonFriendDialogueNetwork;
import com.github.prinevo.wrathofpaimon.paimon.frienddialogue.PaimonFriendDialogueServer;
import com.github.prinevo.wrathofpaimon.paimon.frienddialogue.network.FriendNodeS2C;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.CastleBlacksmithEntity;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.ForgeMenu;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.ForgeSavedData;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.SmithJobs;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.SmithQuest;
import com.github.prinevo.wrathofpaimon.paimon.spy.core.DialogueTickets;
import com.github.prinevo.wrathofpaimon.paimon.spy.core.SpyStory;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;

public final class SpyDialogue {
    /**
     * Node ids sent to the client are this prefix followed by the nonce of the ticket issued for
     * that node.
     */
    public static final String PREFIX = "spy_quest:";
    /**
     * Read again on every show call through the server resource manager. The "lines" object is
     * keyed by line key and the "choices" object by Action name.
     */
    private static final ResourceLocation SCRIPT = ResourceLocation.fromNamespaceAndPath(
            "wrathofpaimon", "dialogues/castle_spy.json");
    private static final Gson GSON = new Gson();
    /**
     * One store shared by all players and all three NPC kinds. showNode and showLiteral issue
     * tickets, choose takes them, and forget, clear and expire remove them.
     */
    private static final DialogueTickets<Choice> TICKETS = new DialogueTickets<>();

    /**
     * Each constant's name is looked up as a key in the script's "choices" object. A constant with
     * no matching key makes the lookup throw, and the dialogue then closes through the catch in
     * showNode.
     */
    private enum Action {
        DECLINE_JOB, JOBS, SUPPLY_JOBS, HUNT_JOBS, DAILY_JOBS,
        BOOK_JOB, FIELD_JOB, IRON_JOB, GOLD_JOB, CULT_JOB, AZAZEL_JOB,
        DAILY_SUPPLIES, DAILY_BOOKS, DAILY_HUNT,
        TAKE_JOB, HAND_OVER, JOB_MATERIALS, JOB_RARE, JOB_BACK, CANCEL_DAILY,
        RARE_FORGE, FORGE, FORGE_RULES, FORGE_BACK, SMITH_PAIMON,
        JOIN, JOIN_INFO, DECLINE_JOIN, OFFER, PAYMENT, BACK,
        ACCEPT, REFUSE, RECONSIDER, COLLECT, REPORT, KEEP_QUIET,
        FOLLOWUP, LEAVE, CONTINUE }

    /**
     * A ticket entry: the action offered plus the job it belongs to. The job is null for nodes
     * shown through show or showLiteral, and set only through showJob.
     */
    private record Choice(Action action, SmithJobs.Job job) {}

    private SpyDialogue() {}

    /**
     * The order matters: validate, select the NPC context, end any friend session, then claim the
     * spy and sync its story before any progress is read. After that the checks run in a fixed
     * order: the dead-world corpse lines first, then a missed encounter, then too-late, and only
     * then the step switch.
     */
    public static void openSpy(ServerPlayer player, CastleSpyEntity spy) {
        if (!validSource(player, spy)) return;
        CastleNpcContexts.select(player, spy);
        PaimonFriendDialogueServer.endExternalSession(player);
        SpySavedData data = SpyQuest.data(player);
        data.claim(spy);
        spy.synchronizeStory(data);
        SpyStory story = data.story();
        UUID id = player.getUUID();
        // In a dead world, every step other than PAIMON_DEFEATED and SPY_DEAD leads to the plain
        // corpse line. Saved data is marked dirty only when discover returns true.
        if (story.world() == SpyStory.WorldState.DEAD) {
            if (story.discover(id)) data.setDirty();
            if (story.get(id).step() == SpyStory.Step.PAIMON_DEFEATED)
                show(player, spy, "corpse_payment", Action.COLLECT, Action.LEAVE);
            else if (story.get(id).step() == SpyStory.Step.SPY_DEAD)
                show(player, spy, "corpse_reporter", Action.CONTINUE);
            else show(player, spy, "corpse", Action.CONTINUE);
            return;
        }
        SpyStory.Progress progress = story.get(id);
        // This catches players whose mercy is still NONE once the encounter has been resolved in
        // any way. Such a player sees missed_encounter and never the offer.
        if (progress.mercy() == SpyStory.Mercy.NONE &&
                data.encounterResult() != SpySavedData.EncounterResult.UNRESOLVED) {
            if (story.missedEncounter(id)) data.setDirty();
            show(player, spy, "missed_encounter", Action.CONTINUE);
            return;
        }
        // A player who never got past the offer stage, but whose mercy has already been recorded,
        // is told it is too late and not offered the contract.
        if ((progress.step() == SpyStory.Step.NOT_MET
                || progress.step() == SpyStory.Step.OFFERED
                || progress.step() == SpyStory.Step.DECLINED)
                && progress.mercy() != SpyStory.Mercy.NONE) {
            show(player, spy, "too_late", Action.CONTINUE);
            return;
        }
        switch (progress.step()) {
            case NOT_MET -> {
                // Meeting the spy for the first time moves the step on through offer. The data is
                // marked dirty without checking offer's return value, unlike the other story
                // calls.
                story.offer(id);
                data.setDirty();
                show(player, spy, "intro", Action.OFFER, Action.LEAVE);
            }
            case OFFERED -> show(player, spy, "offer",
                    Action.ACCEPT, Action.PAYMENT, Action.REFUSE);
            case DECLINED -> show(player, spy, "declined", Action.RECONSIDER, Action.LEAVE);
            case ACCEPTED -> show(player, spy, "reminder", Action.CONTINUE);
            case LEGACY_REWARDED -> show(player, spy, "legacy_victory", Action.CONTINUE);
            case PAIMON_LEFT_TO_DIE -> show(player, spy, "not_finished", Action.CONTINUE);
            case PAIMON_DEFEATED -> show(player, spy, "payment", Action.COLLECT, Action.LEAVE);
            case PAIMON_SPARED, SPY_REPORTED -> show(player, spy, "spared", Action.CONTINUE);
            case COMPLETED_CONTRACT, CULT_DECLINED -> show(player, spy,
                    "join_offer", Action.JOIN_INFO, Action.DECLINE_JOIN);
            case COMPLETED_CULT -> show(player, spy, "cult_member", Action.CONTINUE);
            // Any step without a case above gets the unavailable line, with only CONTINUE.
            default -> show(player, spy, "unavailable", Action.CONTINUE);
        }
    }

    /**
     * Runs exactly the same flow as openSpy, with the same validation and branching.
     */
    public static void openMemoryWipedSpy(ServerPlayer player, CastleSpyEntity spy) {
        openSpy(player, spy);
    }

    /**
     * Reads no saved data: every valid visit shows the same four options. Job state is read only
     * once JOBS is chosen.
     */
    public static void openBlacksmith(ServerPlayer player, CastleBlacksmithEntity smith) {
        if (!validSource(player, smith)) return;
        CastleNpcContexts.select(player, smith);
        PaimonFriendDialogueServer.endExternalSession(player);
        show(player, smith, "smith_intro", Action.FORGE, Action.JOBS,
                Action.FORGE_RULES, Action.LEAVE);
    }

    /**
     * RARE_FORGE is offered only while the player has rare rolls left. choose checks the roll
     * count again, because the ticket can outlive the rolls.
     */
    private static void smithJobs(ServerPlayer player, CastleBlacksmithEntity smith) {
        SmithJobs jobs = ForgeSavedData.get(player).jobs;
        if (jobs.rolls(player.getUUID()) > 0) {
            show(player, smith, "smith_jobs_reward", Action.SUPPLY_JOBS,
                    Action.HUNT_JOBS, Action.DAILY_JOBS, Action.RARE_FORGE, Action.FORGE_BACK);
        } else {
            show(player, smith, "smith_jobs", Action.SUPPLY_JOBS,
                    Action.HUNT_JOBS, Action.DAILY_JOBS, Action.FORGE_BACK);
        }
    }

    /**
     * Gives the line-key prefix that smithJob joins to suffixes such as offer, progress, ready,
     * done and locked. The switch expression has no default, so a new Job constant will not
     * compile until a case is added here.
     */
    private static String jobPrefix(SmithJobs.Job job) {
        return switch (job) {
            case BOOKS -> "smith_books_";
            case FIELD_TEST -> "smith_field_";
            case IRON_DELIVERY -> "smith_iron_";
            case GOLD_DELIVERY -> "smith_gold_";
            case CULT_HUNT -> "smith_cult_";
            case AZAZEL_BOSS -> "smith_azazel_";
            case DAILY_SUPPLIES -> "smith_daily_supplies_";
            case DAILY_BOOKS -> "smith_daily_books_";
            case DAILY_HUNT -> "smith_daily_hunt_";
        };
    }

    /**
     * Unlocking DAILY_BOOKS acts as the gate for the whole daily menu. A daily that is already
     * taken and not yet rewarded sends the player straight to its job screen. After that the
     * cooldown is checked, and only then are new dailies offered.
     */
    private static void smithDailies(ServerPlayer player, CastleBlacksmithEntity smith) {
        ForgeSavedData data = ForgeSavedData.get(player);
        long now = SmithQuest.now(data);
        if (!data.jobs.unlocked(player.getUUID(), SmithJobs.Job.DAILY_BOOKS)) {
            show(player, smith, "smith_daily_locked", Action.JOBS, Action.LEAVE); return;
        }
        SmithJobs.Daily daily = data.jobs.daily(player.getUUID());
        // A null daily means none has been taken. A REWARDED daily is finished, so control falls
        // through to the cooldown check.
        if (daily != null && daily.progress().step() != SmithJobs.Step.REWARDED) {
            smithJob(player, smith, daily.job()); return;
        }
        // The smith_daily_wait line can show the remaining time through the {daily_wait}
        // placeholder that smithText fills in.
        if (!data.jobs.dailyAvailable(player.getUUID(), now)) {
            show(player, smith, "smith_daily_wait", Action.JOBS, Action.FORGE_BACK); return;
        }
        // DAILY_HUNT is offered only when SmithQuest reports it available. The two supply options
        // are always offered.
        if (SmithQuest.available(SmithJobs.Job.DAILY_HUNT))
            show(player, smith, "smith_daily_offer", Action.DAILY_SUPPLIES, Action.DAILY_BOOKS,
                    Action.DAILY_HUNT, Action.JOBS);
        else show(player, smith, "smith_daily_offer", Action.DAILY_SUPPLIES,
                Action.DAILY_BOOKS, Action.JOBS);
    }

    /**
     * Decides the job screen from the stored step. For daily jobs the stored step is overridden or
     * redirected first, and the available check only blocks new offers.
     */
    private static void smithJob(ServerPlayer player, CastleBlacksmithEntity smith,
                                 SmithJobs.Job job) {
        ForgeSavedData data = ForgeSavedData.get(player);
        SmithJobs jobs = data.jobs;
        UUID id = player.getUUID();
        String prefix = jobPrefix(job);
        if (!jobs.unlocked(id, job)) {
            // All daily jobs share the single smith_daily_locked key. Other jobs use their own
            // prefix plus "locked".
            show(player, smith, job.daily ? "smith_daily_locked" : prefix + "locked",
                    Action.JOBS, Action.LEAVE);
            return;
        }
        SmithJobs.Step step = jobs.get(id, job).step();
        if (job.daily) {
            long now = SmithQuest.now(data);
            SmithJobs.Daily daily = jobs.daily(id);
            // When a new daily can be taken, the screen acts as if the job is AVAILABLE, whatever
            // step is stored. Otherwise only the active, unrewarded daily of this same job is
            // shown; every other case goes back to the daily menu.
            if (jobs.dailyAvailable(id, now)) step = SmithJobs.Step.AVAILABLE;
            else if (daily == null || daily.job() != job
                    || daily.progress().step() == SmithJobs.Step.REWARDED) {
                smithDailies(player, smith); return;
            }
        }
        // Only offering a job is blocked while it is unavailable; a job already accepted keeps its
        // progress screen. The cult key is used for every job that hits this case.
        if (!SmithQuest.available(job) && step == SmithJobs.Step.AVAILABLE) {
            show(player, smith, "smith_cult_unavailable", Action.JOBS, Action.LEAVE);
            return;
        }
        // The actions depend on the job: delivery jobs get HAND_OVER and dailies get CANCEL_DAILY.
        // For example, an accepted daily delivery shows HAND_OVER, CANCEL_DAILY and JOBS. A step
        // not listed here sends no node.
        switch (step) {
            case AVAILABLE -> showJob(player, smith, prefix + "offer", job,
                    Action.TAKE_JOB, Action.DECLINE_JOB, Action.JOBS);
            case ACCEPTED -> {
                if (job.delivery) {
                    if (job.daily) showJob(player, smith, prefix + "progress", job,
                            Action.HAND_OVER, Action.CANCEL_DAILY, Action.JOBS);
                    else showJob(player, smith, prefix + "progress", job,
                            Action.HAND_OVER, Action.JOBS, Action.LEAVE);
                } else if (job.daily) showJob(player, smith, prefix + "progress", job,
                        Action.CANCEL_DAILY, Action.JOBS, Action.LEAVE);
                else showJob(player, smith, prefix + "progress", job, Action.JOBS, Action.LEAVE);
            }
            case READY -> showJob(player, smith, prefix + "ready", job,
                    Action.JOB_MATERIALS, Action.JOB_RARE, Action.JOBS);
            case REWARDED -> show(player, smith, prefix + "done", Action.JOBS, Action.FORGE_BACK);
            default -> { }
        }
    }

    /**
     * If the claim fails and the job is still READY, the reward was not granted, so smith_full is
     * shown with a way back. If the step has moved on, the job screen is drawn again instead.
     */
    private static void smithReward(ServerPlayer player, CastleBlacksmithEntity smith,
                                    SmithJobs.Job job, SmithJobs.Reward reward) {
        if (SmithQuest.claim(player, job, reward)) {
            showJob(player, smith, reward == SmithJobs.Reward.MATERIALS
                    ? "smith_paid_ore" : "smith_paid_rare", job, Action.JOBS, Action.FORGE_BACK);
        } else if (ForgeSavedData.get(player).jobs.get(player.getUUID(), job).step()
                == SmithJobs.Step.READY) {
            showJob(player, smith, "smith_full", job, Action.JOB_BACK, Action.LEAVE);
        } else smithJob(player, smith, job);
    }

    /**
     * Matches a friend-dialogue choice object whose goto_node is "wop_spy_story". The has check
     * makes a choice without goto_node return false.
     */
    public static boolean isStoryChoice(JsonObject choice) {
        return choice.has("goto_node")
                && "wop_spy_story".equals(choice.get("goto_node").getAsString());
    }

    /**
     * Applies the same tests openPaimon uses to choose its branch, so a script condition agrees
     * with the node Paimon would open. Story data is read through the boss entity, and an unknown
     * type gives false.
     */
    public static boolean condition(ServerPlayer player, PaimonEntity boss, String type) {
        SpyStory story = SpySavedData.forEntity(boss).story();
        SpyStory.Progress progress = story.get(player.getUUID());
        return switch (type) {
            case "spy_quest_report" -> story.world()
                    != SpyStory.WorldState.DEAD
                    && progress.step() == SpyStory.Step.PAIMON_SPARED
                    && progress.mercy() == SpyStory.Mercy.SPARED;
            case "spy_quest_followup" -> progress.step() == SpyStory.Step.SPY_DEAD;
            default -> false;
        };
    }

    /**
     * The same tests as the overload above, but the story is found from the player through
     * SpyQuest.data instead of from a boss.
     */
    public static boolean condition(ServerPlayer player, String type) {
        SpyStory story = SpyQuest.data(player).story();
        SpyStory.Progress progress = story.get(player.getUUID());
        return switch (type) {
            case "spy_quest_report" -> story.world()
                    != SpyStory.WorldState.DEAD
                    && progress.step() == SpyStory.Step.PAIMON_SPARED
                    && progress.mercy() == SpyStory.Mercy.SPARED;
            case "spy_quest_followup" -> progress.step() == SpyStory.Step.SPY_DEAD;
            default -> false;
        };
    }

    /**
     * A report is offered only while the world is not dead and the player spared Paimon with
     * SPARED mercy. SPY_DEAD gives the follow-up, and any other state gets the unavailable line.
     */
    public static void openPaimon(ServerPlayer player, PaimonEntity boss) {
        if (!SpyQuest.validPaimon(player, boss)) return;
        CastleNpcContexts.select(player, boss);
        SpyStory story = SpySavedData.forEntity(boss).story();
        SpyStory.Progress progress = story.get(player.getUUID());
        if (story.world() != SpyStory.WorldState.DEAD
                && progress.step() == SpyStory.Step.PAIMON_SPARED
                && progress.mercy() == SpyStory.Mercy.SPARED)
            show(player, boss, "report_offer", Action.REPORT, Action.KEEP_QUIET);
        else if (progress.step() == SpyStory.Step.SPY_DEAD)
            show(player, boss, "followup_offer", Action.FOLLOWUP, Action.LEAVE);
        else show(player, boss, "paimon_unavailable", Action.CONTINUE);
    }

    /**
     * Handles a client answer. The source must still pass validSource, or all of the player's
     * tickets are forgotten. The ticket must match player, source, dimension, nonce, current time
     * and index, or nothing happens.
     */
    public static void choose(ServerPlayer player, UUID sourceId, UUID nonce, int index) {
        // The entity is looked up only in the player's current level. A source in another level
        // comes back null and fails validation.
        Entity source = player.serverLevel().getEntity(sourceId);
        if (!validSource(player, source)) { forget(player); return; }
        DialogueTickets.Ticket<Choice> ticket = TICKETS.take(player.getUUID(), sourceId,
                player.level().dimension().location().toString(), nonce,
                player.server.overworld().getGameTime(), index);
        if (ticket == null) return;
        // Index -1 still goes through take before returning, so whatever take does with the ticket
        // has already happened and no action runs.
        if (index == -1) return;
        CastleNpcContexts.select(player, source);
        Choice selected = ticket.actions().get(index);
        Action action = selected.action();
        SpySavedData data = SpyQuest.data(player);
        SpyStory story = data.story();
        UUID id = player.getUUID();
        if (source instanceof CastleSpyEntity spy) {
            // The spy is claimed again before acting, as openSpy does, so the saved data is tied
            // to the entity being answered.
            data.claim(spy);
            // In a dead world only COLLECT and the two closing actions are processed. Any other
            // stale choice reopens the spy, which then shows a corpse line.
            if (story.world() == SpyStory.WorldState.DEAD
                    && action != Action.COLLECT
                    && action != Action.LEAVE && action != Action.CONTINUE) {
                openSpy(player, spy); return;
            }
            switch (action) {
                case OFFER, BACK -> show(player, spy, "offer",
                        Action.ACCEPT, Action.PAYMENT, Action.REFUSE);
                case PAYMENT -> show(player, spy, "reward_details", Action.BACK, Action.LEAVE);
                case ACCEPT -> {
                    // A resolved encounter blocks accepting, even from an old offer ticket.
                    // openSpy then shows missed_encounter or whichever state applies.
                    if (data.encounterResult() != SpySavedData.EncounterResult.UNRESOLVED) {
                        openSpy(player, spy); return;
                    }
                    // Accepting marks the data dirty and confirms only when accept returns true.
                    // Otherwise the current state is shown again.
                    if (story.accept(id)) {
                        data.setDirty();
                        show(player, spy, "accepted", Action.CONTINUE);
                    } else openSpy(player, spy);
                }
                case REFUSE -> {
                    if (story.refuse(id)) data.setDirty();
                    show(player, spy, "refused", Action.CONTINUE);
                }
                case RECONSIDER -> {
                    if (story.offer(id)) data.setDirty();
                    openSpy(player, spy);
                }
                case COLLECT -> {
                    // The step is checked again because the ticket may predate a payout. Only
                    // PAIMON_DEFEATED may collect.
                    if (story.get(id).step() != SpyStory.Step.PAIMON_DEFEATED) {
                        openSpy(player, spy); return;
                    }
                    if (SpyQuest.collect(player)) {
                        // After the payout, a dead world ends with parcel_collected. Otherwise the
                        // spy goes straight to the cult offer.
                        if (story.world() == SpyStory.WorldState.DEAD)
                            show(player, spy, "parcel_collected", Action.CONTINUE);
                        else show(player, spy, "cult_complete",
                                Action.JOIN_INFO, Action.DECLINE_JOIN);
                    } else show(player, spy, "inventory_full", Action.COLLECT, Action.LEAVE);
                }
                case JOIN -> {
                    // When joining fails, CultBridge.available chooses between the quota_space and
                    // join_unavailable lines.
                    if (SpyQuest.joinCult(player))
                        show(player, spy, "joined", Action.CONTINUE);
                    else show(player, spy, CultBridge.available()
                            ? "quota_space" : "join_unavailable", Action.CONTINUE);
                }
                case JOIN_INFO -> show(player, spy, "join_terms",
                        Action.JOIN, Action.DECLINE_JOIN);
                case DECLINE_JOIN -> {
                    if (story.declineCult(id)) data.setDirty();
                    show(player, spy, "join_declined", Action.CONTINUE);
                }
                // LEAVE, CONTINUE and any action without a case here close the dialogue.
                default -> close(player, source);
            }
        } else if (source instanceof CastleBlacksmithEntity smith) {
            switch (action) {
                case DECLINE_JOB -> show(player, smith, "smith_job_declined",
                        Action.JOBS, Action.LEAVE);
                case JOBS -> smithJobs(player, smith);
                case SUPPLY_JOBS -> show(player, smith, "smith_supply_jobs",
                        Action.IRON_JOB, Action.GOLD_JOB, Action.JOBS);
                case HUNT_JOBS -> show(player, smith, "smith_hunt_jobs",
                        Action.BOOK_JOB, Action.FIELD_JOB, Action.CULT_JOB, Action.AZAZEL_JOB, Action.JOBS);
                case DAILY_JOBS -> smithDailies(player, smith);
                case BOOK_JOB -> smithJob(player, smith, SmithJobs.Job.BOOKS);
                case FIELD_JOB -> smithJob(player, smith, SmithJobs.Job.FIELD_TEST);
                case IRON_JOB -> smithJob(player, smith, SmithJobs.Job.IRON_DELIVERY);
                case GOLD_JOB -> smithJob(player, smith, SmithJobs.Job.GOLD_DELIVERY);
                case CULT_JOB -> smithJob(player, smith, SmithJobs.Job.CULT_HUNT);
                case AZAZEL_JOB -> smithJob(player, smith, SmithJobs.Job.AZAZEL_BOSS);
                case DAILY_SUPPLIES -> smithJob(player, smith, SmithJobs.Job.DAILY_SUPPLIES);
                case DAILY_BOOKS -> smithJob(player, smith, SmithJobs.Job.DAILY_BOOKS);
                case DAILY_HUNT -> smithJob(player, smith, SmithJobs.Job.DAILY_HUNT);
                case TAKE_JOB -> {
                    // The job comes from the Choice stored by showJob. A ticket issued through
                    // show has no job, so the call returns with no reply.
                    SmithJobs.Job job = selected.job;
                    if (job == null) return;
                    ForgeSavedData ledger = ForgeSavedData.get(player);
                    // Data is marked dirty only when the job is available and accept succeeds. The
                    // job screen is drawn again either way, showing progress or the offer.
                    if (SmithQuest.available(job)
                            && ledger.jobs.accept(id, job, SmithQuest.now(ledger)))
                        ledger.setDirty();
                    smithJob(player, smith, job);
                }
                case HAND_OVER -> {
                    SmithJobs.Job job = selected.job;
                    if (job == null) return;
                    // After a delivery succeeds the job screen is drawn again from its new step. A
                    // failed delivery offers JOB_BACK to return to the same job.
                    if (SmithQuest.deliver(player, job)) smithJob(player, smith, job);
                    else showJob(player, smith, "smith_missing_materials", job,
                            Action.JOB_BACK, Action.JOBS);
                }
                case JOB_MATERIALS, JOB_RARE -> {
                    // JOB_MATERIALS maps to the MATERIALS reward and JOB_RARE to RARE_ROLL. Both
                    // need the job carried in the ticket.
                    if (selected.job != null)
                        smithReward(player, smith, selected.job, action == Action.JOB_MATERIALS
                                ? SmithJobs.Reward.MATERIALS : SmithJobs.Reward.RARE_ROLL);
                }
                case JOB_BACK -> { if (selected.job != null) smithJob(player, smith, selected.job); }
                case CANCEL_DAILY -> {
                    ForgeSavedData ledger = ForgeSavedData.get(player);
                    // The data is marked dirty only when a job was carried and cancelDaily reports
                    // a change. The daily menu is shown either way.
                    if (selected.job != null && ledger.jobs.cancelDaily(id, selected.job)) ledger.setDirty();
                    smithDailies(player, smith);
                }
                case RARE_FORGE, FORGE -> {
                    boolean rareReward = action == Action.RARE_FORGE;
                    // A RARE_FORGE choice from an old ticket, made after the rolls ran out, falls
                    // back to the jobs menu instead of opening a rare forge.
                    if (rareReward && ForgeSavedData.get(player).jobs.rolls(id) <= 0) {
                        smithJobs(player, smith); return;
                    }
                    // The pending dialogue tickets and the friend session are cleared before the
                    // menu opens, so no dialogue choice stays answerable while it is open.
                    forget(player);
                    PaimonFriendDialogueServer.endExternalSession(player);
                    // A fresh nonce goes to the server-side ForgeMenu and into the open buffer,
                    // together with the smith UUID and the rare flag. The client must read them in
                    // the same order: UUID, UUID, boolean.
                    UUID menuNonce = UUID.randomUUID();
                    player.openMenu(new SimpleMenuProvider((menuId, inventory, menuPlayer) ->
                            new ForgeMenu(menuId, inventory, smith.getUUID(), menuNonce, rareReward),
                            Component.literal("Castle Blacksmith")), buf -> {
                        buf.writeUUID(smith.getUUID()); buf.writeUUID(menuNonce);
                        buf.writeBoolean(rareReward);
                    });
                }
                case FORGE_RULES -> show(player, smith,
                        "smith_rules", Action.FORGE, Action.SMITH_PAIMON,
                        Action.FORGE_BACK, Action.LEAVE);
                // Going back passes through openBlacksmith, so distance and line of sight are
                // checked again.
                case FORGE_BACK -> openBlacksmith(player, smith);
                case SMITH_PAIMON -> show(player, smith,
                        "smith_paimon", Action.FORGE_BACK, Action.LEAVE);
                default -> close(player, source);
            }
        } else if (source instanceof PaimonEntity boss) {
            switch (action) {
                case REPORT -> {
                    // If the report is refused, openPaimon draws whichever node the current story
                    // state calls for.
                    if (SpyQuest.report(player, boss)) show(player, boss, "reported", Action.CONTINUE);
                    else openPaimon(player, boss);
                }
                case FOLLOWUP -> {
                    if (SpyQuest.followUp(player, boss)) show(player, boss, "followup", Action.CONTINUE);
                    else openPaimon(player, boss);
                }
                default -> close(player, source);
            }
        }
    }

    /**
     * Rules shared by every entry point. Both entities must be alive and in the same level, and
     * the player must be alive and not spectating. Paimon needs only a squared distance of 196 (14
     * blocks) and no line of sight. The spy and smith need 64 (8 blocks) and line of sight; a spy
     * 9 blocks away gives 81, which fails.
     */
    private static boolean validSource(ServerPlayer player, Entity source) {
        if (source == null || !source.isAlive() || source.level() != player.level()
                || !player.isAlive() || player.isSpectator()) return false;
        if (source instanceof PaimonEntity boss)
            return player.distanceToSqr(source) <= 196
                    && SpyQuest.validPaimon(player, boss);
        return player.distanceToSqr(source) <= 64
                && player.hasLineOfSight(source)
                && (source instanceof CastleSpyEntity
                || source instanceof CastleBlacksmithEntity);
    }

    /**
     * Text without "{" comes back unchanged and no saved data is read. The remaining daily wait is
     * rounded up to whole minutes. For example, 90,001 gives (90,001 + 59,999) / 60,000 = 2, shown
     * as "0h 2m", and 3,660,000 gives 61, shown as "1h 1m".
     */
    private static String smithText(ServerPlayer player, String text, SmithJobs.Job job) {
        if (!text.contains("{")) return text;
        ForgeSavedData data = ForgeSavedData.get(player);
        SmithJobs jobs = data.jobs;
        UUID id = player.getUUID();
        long minutes = (jobs.dailyRemaining(id, SmithQuest.now(data)) + 59_999L) / 60_000L;
        text = text.replace("{rare_rolls}", Integer.toString(jobs.rolls(id)))
                .replace("{daily_wait}", (minutes / 60) + "h " + (minutes % 60) + "m");
        // Job placeholders are filled only when a job is given; otherwise {count} and
        // {rare_reward} stay in the text. A rareReward of 1 gives the single-roll wording, and any
        // other value gives the three-roll wording.
        if (job != null) text = text
                .replace("{count}", Integer.toString(jobs.get(id, job).count()))
                .replace("{rare_reward}", job.rareReward() == 1
                        ? "One Rare-or-better roll" : "Three Rare-or-better rolls");
        return text;
    }

    /**
     * Sends the given text as-is instead of a script line. Choice labels still come from the
     * script. No placeholders are filled and no blacksmith talk is played.
     */
    private static void showLiteral(ServerPlayer player, Entity source, String text,
                                    Action... actions) {
        try {
            Resource resource = player.server.getResourceManager().getResource(SCRIPT).orElseThrow();
            JsonObject script;
            try (InputStreamReader reader = new InputStreamReader(
                    resource.open(), StandardCharsets.UTF_8)) {
                script = GSON.fromJson(reader, JsonObject.class);
            }
            // When the only action is CONTINUE, no labels are sent. The ticket still holds that
            // single CONTINUE choice at index 0.
            List<String> choices = actions.length == 1 && actions[0] == Action.CONTINUE
                    ? List.of() : Arrays.stream(actions)
                    .map(action -> script.getAsJsonObject("choices")
                            .get(action.name()).getAsString()).toList();
            DialogueTickets.Ticket<Choice> ticket = TICKETS.issue(player.getUUID(),
                    source.getUUID(), player.level().dimension().location().toString(),
                    player.server.overworld().getGameTime(),
                    Arrays.stream(actions).map(action -> new Choice(action, null)).toList());
            PaimonFriendDialogueNetwork.channel().sendTo(new FriendNodeS2C(
                    source.getUUID(), source.getId(), PREFIX + ticket.nonce(),
                    text, List.of(), choices, false), player);
            if (source instanceof CastleSpyEntity spy) spy.interactAnimation(player);
        } catch (Exception exception) {
            LogUtils.getLogger().error("Unable to open memory-wiped spy dialogue",
                    exception);
            close(player, source);
        }
    }

    /**
     * The job is null, so every Choice in the ticket lacks a job and job placeholders stay
     * unfilled.
     */
    private static void show(ServerPlayer player, Entity source, String lineKey, Action... actions) {
        showNode(player, source, lineKey, null, actions);
    }

    /**
     * Binds the job into every Choice of the ticket. TAKE_JOB, HAND_OVER, the reward choices,
     * JOB_BACK and CANCEL_DAILY read it back from there.
     */
    private static void showJob(ServerPlayer player, CastleBlacksmithEntity smith,
                                String lineKey, SmithJobs.Job job, Action... actions) {
        showNode(player, smith, lineKey, job, actions);
    }

    /**
     * The script is parsed again on each call. Any failure is logged and closes the dialogue,
     * including a missing resource, bad JSON, or a line or choice key that is absent and so makes
     * get return null.
     */
    private static void showNode(ServerPlayer player, Entity source, String lineKey,
                                 SmithJobs.Job job, Action... actions) {
        try {
            Resource resource = player.server.getResourceManager().getResource(SCRIPT).orElseThrow();
            JsonObject script;
            try (InputStreamReader reader = new InputStreamReader(
                    resource.open(), StandardCharsets.UTF_8)) {
                script = GSON.fromJson(reader, JsonObject.class);
            }
            String text = script.getAsJsonObject("lines").get(lineKey).getAsString();
            // The line text is filled in only for the blacksmith. Choice labels go through
            // smithText for every source, but smithText leaves labels without "{" unchanged.
            if (source instanceof CastleBlacksmithEntity) text = smithText(player, text, job);
            List<String> choices = Arrays.stream(actions)
                    .map(action -> smithText(player, script.getAsJsonObject("choices")
                            .get(action.name()).getAsString(), job)).toList();
            // The ticket is issued before the packet is sent, so the nonce inside the node id is
            // already stored when the client can answer.
            DialogueTickets.Ticket<Choice> ticket = TICKETS.issue(player.getUUID(),
                    source.getUUID(), player.level().dimension().location().toString(),
                    player.server.overworld().getGameTime(),
                    Arrays.stream(actions).map(action -> new Choice(action, job)).toList());
            PaimonFriendDialogueNetwork.channel().sendTo(new FriendNodeS2C(
                    source.getUUID(), source.getId(), PREFIX + ticket.nonce(),
                    text, List.of(), choices, false), player);
            if (source instanceof CastleSpyEntity spy) spy.interactAnimation(player);
            if (source instanceof CastleBlacksmithEntity smith) smith.talk(player);
        } catch (Exception exception) {
            LogUtils.getLogger().error("Unable to load castle spy dialogue {}",
                    lineKey, exception);
            close(player, source);
        }
    }

    /**
     * Tickets are forgotten first, so any answer to the closed node finds no ticket. The packet
     * carries an empty id and text, with the closing flag set to true.
     */
    private static void close(ServerPlayer player, Entity source) {
        forget(player);
        PaimonFriendDialogueNetwork.channel().sendTo(new FriendNodeS2C(
                source.getUUID(), source.getId(), "", "", List.of(), List.of(), true), player);
    }

    /**
     * Drops every ticket the player holds, for every source, not just the one being closed.
     */
    public static void forget(ServerPlayer player) { TICKETS.forget(player.getUUID()); }

    public static void clear() { TICKETS.clear(); }

    /**
     * Passes overworld game time, the same clock used when tickets are issued and taken.
     */
    public static void expire(MinecraftServer server) {
        TICKETS.expire(server.overworld().getGameTime());
    }
}
