/*
 * Holds in-memory smith job state per player UUID. It keeps non-daily progress per job, one daily
 * slot with a cooldown time, and a count of rare rolls. Each job moves AVAILABLE, ACCEPTED, READY,
 * REWARDED: kill jobs advance through credit, delivery jobs through deliver, and claim grants the
 * reward. The restore methods rebuild this state from saved data and normalize inconsistent
 * entries.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class SmithJobs {
    /**
     * One day in milliseconds, used as the daily cooldown added in claim.
     */
    public static final long DAY = 86_400_000L;

    /**
     * required is the number of distinct kills needed. Delivery jobs finish through deliver
     * instead of kills. Daily jobs share a single per-player slot.
     */
    public enum Job {BOOKS(8, false, false), FIELD_TEST(6, false, false), IRON_DELIVERY(0, true, false), GOLD_DELIVERY(0, true, false), CULT_HUNT(12, false, false), AZAZEL_BOSS(1, false, false), DAILY_SUPPLIES(0, true, true), DAILY_BOOKS(6, false, true), DAILY_HUNT(8, false, true);
        public final int required;
        public final boolean delivery;
        public final boolean daily;

        Job(int required, boolean delivery, boolean daily) {
            this.required = required;
            this.delivery = delivery;
            this.daily = daily;
        }

        public boolean needsCult() {
            return this == CULT_HUNT || this == AZAZEL_BOSS || this == DAILY_HUNT;
        }

        public int rareReward() {
            return this == AZAZEL_BOSS ? 3 : 1;
        }
    }

    public enum Step {AVAILABLE, ACCEPTED, READY, REWARDED}

    public enum Reward {MATERIALS, RARE_ROLL}

    public record Progress(Step step, Set<UUID> kills) {
        public Progress {
            // Copying makes each Progress immutable, so every state change builds a new record.
            kills = Set.copyOf(kills);
        }

        public int count() {
            return kills.size();
        }
    }

    public record Daily(Job job, Progress progress, long readyAt) {
        public Daily {
            // A daily needs a daily job and a non-negative ready time. Restore and save rely on
            // this check.
            if (!job.daily || readyAt < 0) throw new IllegalArgumentException("Invalid daily job");
        }
    }

    private final Map<UUID, EnumMap<Job, Progress>> players = new HashMap<>();
    private final Map<UUID, Daily> dailies = new HashMap<>();
    private final Map<UUID, Integer> rareRolls = new HashMap<>();

    private static Progress available() {
        return new Progress(Step.AVAILABLE, Set.of());
    }

    public Progress get(UUID p, Job j) {
        if (j.daily) {
            var d = dailies.get(p);
            // Only one daily job is held per player, so any other daily job reads as AVAILABLE.
            return d != null && d.job() == j ? d.progress() : available();
        }
        // The default map is not stored, so reads never create player entries.
        return players.getOrDefault(p, new EnumMap<>(Job.class)).getOrDefault(j, available());
    }

    public Daily daily(UUID p) {
        return dailies.get(p);
    }

    public long dailyRemaining(UUID p, long now) {
        var d = daily(p);
        return d == null ? 0 : Math.max(0, d.readyAt() - now);
    }

    public boolean dailyAvailable(UUID p, long now) {
        var d = daily(p);
        // A new daily is allowed when there is none yet, or when the last one was rewarded and its
        // cooldown has passed. An accepted or ready daily blocks any other.
        return d == null || d.progress().step() == Step.REWARDED && dailyRemaining(p, now) == 0;
    }

    public boolean unlocked(UUID p, Job j) {
        // Daily jobs unlock once any non-daily job has been rewarded. Non-daily jobs follow the
        // fixed chains below.
        if (j.daily) return Arrays.stream(Job.values())
                .anyMatch(o -> !o.daily && get(p, o).step() == Step.REWARDED);
        return switch (j) {
            case FIELD_TEST -> get(p, Job.BOOKS).step() == Step.REWARDED;
            case GOLD_DELIVERY -> get(p, Job.IRON_DELIVERY).step() == Step.REWARDED;
            case AZAZEL_BOSS -> get(p, Job.CULT_HUNT).step() == Step.REWARDED;
            default -> true;
        };
    }

    private void put(UUID p, Job j, Progress progress) {
        if (j.daily) {
            var old = dailies.get(p);
            // Keeps the previous daily's ready time, so progress updates do not reset the
            // cooldown.
            dailies.put(p, new Daily(j, progress, old == null ? 0 : old.readyAt()));
        } else players.computeIfAbsent(p, x -> new EnumMap<>(Job.class)).put(j, progress);
    }

    public boolean accept(UUID p, Job j) {
        // Limited to non-daily jobs, which never read the time, so 0 is passed.
        return !j.daily && accept(p, j, 0);
    }

    public boolean accept(UUID p, Job j, long now) {
        if (!unlocked(p, j)) return false;
        if (j.daily) {
            if (!dailyAvailable(p, now)) return false;
            // Accepting replaces the whole slot and resets the ready time to 0, since
            // dailyAvailable has already confirmed the cooldown is over.
            dailies.put(p, new Daily(j, new Progress(Step.ACCEPTED, Set.of()), 0));
            return true;
        }
        // Each non-daily job can be accepted only once.
        if (get(p, j).step() != Step.AVAILABLE) return false;
        put(p, j, new Progress(Step.ACCEPTED, Set.of()));
        return true;
    }

    public boolean cancelDaily(UUID p, Job j) {
        var c = daily(p);
        // Only an accepted daily can be cancelled. Removing it frees the slot at once, with no
        // cooldown.
        if (c == null || c.job() != j || c.progress().step() != Step.ACCEPTED) return false;
        dailies.remove(p);
        return true;
    }

    public boolean credit(UUID p, Job j, UUID k) {
        var c = get(p, j);
        // Each victim counts once per job, and crediting stops once the job leaves ACCEPTED.
        if (j.delivery || c.step() != Step.ACCEPTED || c.kills().contains(k)) return false;
        var n = new HashSet<>(c.kills());
        n.add(k);
        // For CULT_HUNT, which requires 12, the 12th distinct kill moves the job to READY.
        put(p, j, new Progress(n.size() >= j.required ? Step.READY : Step.ACCEPTED, n));
        return true;
    }

    public boolean deliver(UUID p, Job j) {
        if (!j.delivery || get(p, j).step() != Step.ACCEPTED) return false;
        // Delivery jobs become READY with no kills, since the item check happens in the caller.
        put(p, j, new Progress(Step.READY, Set.of()));
        return true;
    }

    public boolean claim(UUID p, Job j, Reward r) {
        return !j.daily && claim(p, j, r, 0);
    }

    public boolean claim(UUID p, Job j, Reward r, long now) {
        Progress c = get(p, j);
        if (c.step() != Step.READY) return false;
        int rolls = rolls(p);
        // Refuses the claim when adding the reward would overflow the roll count.
        if (r == Reward.RARE_ROLL && rolls > Integer.MAX_VALUE - j.rareReward()) return false;
        // The cooldown is computed before any state changes. If addExact overflows and throws,
        // nothing has been modified.
        long readyAt = j.daily ? Math.addExact(Math.max(0, now), DAY) : 0;
        put(p, j, new Progress(Step.REWARDED, c.kills()));
        // put kept the old ready time, so the daily is rewritten with the new cooldown.
        if (j.daily) dailies.put(p, new Daily(j, get(p, j), readyAt));
        if (r == Reward.RARE_ROLL) rareRolls.put(p, rolls + j.rareReward());
        return true;
    }

    public int rolls(UUID p) {
        return rareRolls.getOrDefault(p, 0);
    }

    public boolean spendRoll(UUID p) {
        int rolls = rolls(p);
        // The count never goes below zero.
        if (rolls <= 0) return false;
        rareRolls.put(p, rolls - 1);
        return true;
    }

    public Set<UUID> players() {
        var ids = new HashSet<>(players.keySet());
        ids.addAll(rareRolls.keySet());
        ids.addAll(dailies.keySet());
        // Returns an immutable snapshot of every player with any stored state.
        return Set.copyOf(ids);
    }

    private Progress restored(Job j, Step s, Set<UUID> k) {
        // Saved data with more kills than required is rejected. Load already caps the list at
        // required.
        if (k.size() > j.required) throw new IllegalArgumentException("Too many recorded kills");
        // A kill job saved as READY without enough kills is moved back to ACCEPTED. An AVAILABLE
        // job has its kills cleared.
        if (!j.delivery && s == Step.READY && k.size() < j.required) s = Step.ACCEPTED;
        if (s == Step.AVAILABLE) k = Set.of();
        return new Progress(s, k);
    }

    public void restore(UUID p, Job j, Step s, Set<UUID> kills) {
        if (j.daily) throw new IllegalArgumentException("Use restoreDaily for daily jobs");
        put(p, j, restored(j, s, kills));
    }

    public void restoreDaily(UUID p, Job j, Step s, Set<UUID> k, long readyAt) {
        // Negative ready times are clamped to 0. The Daily record throws for non-daily jobs.
        dailies.put(p, new Daily(j, restored(j, s, k), Math.max(0, readyAt)));
    }

    public void restoreRolls(UUID p, int r) {
        // Negative saved counts are clamped to 0.
        rareRolls.put(p, Math.max(0, r));
    }
}
