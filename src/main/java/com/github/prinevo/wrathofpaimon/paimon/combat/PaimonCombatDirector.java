/*
 * Runs the boss's combat loop once per tick. Each tick it advances lingering move effects, counts
 * down timers, and then runs the current move, holds through a stagger, or chooses a new move. A
 * choice flows from tick through score and selectVaried into start. When a move ends, finishLink
 * writes cooldowns, use counts, recency queues and role fatigue, and the next scoring pass reads
 * them back. In phase two, health thresholds force ultimates, each of which runs once until reset.
 * Outside callers interrupt or rewind the state through stagger, cancel, phaseTwoOpener and reset.
 */
package com.github.prinevo.wrathofpaimon.paimon.combat;

import com.github.prinevo.wrathofpaimon.paimon.combat.moves.BlazingEdictHandler;
import com.github.prinevo.wrathofpaimon.paimon.combat.moves.CrimsonHorizonHandler;
import com.github.prinevo.wrathofpaimon.paimon.combat.moves.HeavenbreakerRushHandler;
import com.github.prinevo.wrathofpaimon.paimon.combat.moves.ImperialHaloBarrageHandler;
import com.github.prinevo.wrathofpaimon.paimon.combat.moves.RancorStormHandler;
import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class PaimonCombatDirector {
    /**
     * Coarse move categories used for distance scoring, fatigue and the no-three-in-a-row rule;
     * role() maps each move to one of them.
     */
    private enum Role { MELEE, AERIAL, ARTILLERY, GIANT_BEAM }
    /**
     * A move with its summed score; score() keeps only entries above zero.
     */
    private record Scored(MoveId id, int score) { }
    /**
     * Also marks the start of the far distance band in rangeScore, where melee scores -100.
     */
    private static final double IMPERIAL_HALO_MIN_RANGE = 14;
    private static final double SERAPHIC_COMET_MAX_RANGE = 8;
    /**
     * At or beyond this distance the boss teleports instead of choosing a move.
     */
    private static final double TELEPORT_RANGE = 26;
    private static final double TELEPORT_LANDING_DISTANCE = 6.4;
    private static final int TELEPORT_COOLDOWN = 120;

    private final PaimonEntity boss;
    /**
     * Remaining ticks per move; getOrDefault treats a missing key as ready.
     */
    private final EnumMap<MoveId, Integer> cooldowns = new EnumMap<>(MoveId.class);
    /**
     * Finished-move counts, costing 7 score points per use (14 for the halo barrage).
     */
    private final EnumMap<MoveId, Integer> uses = new EnumMap<>(MoveId.class);
    /**
     * Set when a move of that role finishes and decays by one per tick; scoring subtracts
     * fatigue/6, so a finished artillery move (145) costs 24 points at once.
     */
    private final EnumMap<Role, Integer> roleFatigue = new EnumMap<>(Role.class);
    /**
     * Most recent move first, capped at 6; the first three hard-block a move in the strict pass,
     * and all six add a soft penalty.
     */
    private final ArrayDeque<MoveId> recent = new ArrayDeque<>();
    private final ArrayDeque<Role> recentRoles = new ArrayDeque<>();
    /**
     * Marked both when an ultimate starts and when it finishes; phaseTwoOpener leaves it intact,
     * so only reset re-enables the health-triggered ultimates.
     */
    private final EnumSet<MoveId> usedUltimates = EnumSet.noneOf(MoveId.class);
    private PaimonMove current;
    private MoveId currentId;
    /**
     * Idle ticks before the next choice; the initial 40 gives a delay at spawn.
     */
    private int waitTicks = 40;
    private int staggerTicks;
    private int teleportCooldown;
    private int teleportVanishTicks;
    private boolean noticedHealing;
    /**
     * NaN means no previous sample, so updateTrend skips the first delta.
     */
    private double lastDistance = Double.NaN;
    /**
     * Retreat and approach counters, each kept in 0..30 by updateTrend.
     */
    private int retreatTicks;
    private int approachTicks;

    /**
     * Pre-fills every key so later replaceAll resets cover all roles and moves.
     */
    public PaimonCombatDirector(PaimonEntity boss) {
        this.boss = boss;
        for (Role role : Role.values()) roleFatigue.put(role, 0);
        for (MoveId id : MoveId.values()) uses.put(id, 0);
    }

    /**
     * Merging with max keeps any longer KNEEL cooldown already present.
     */
    public void realmArrival() {
        grace(40);
        cooldowns.merge(MoveId.KNEEL, 200, Math::max);
    }

    public boolean busy() { return current != null || staggerTicks > 0 || teleportVanishTicks > 0; }

    public void tick() {
        // Lingering effects tick before any early return, so they keep running during stagger,
        // active moves and idle time.
        ImperialHaloBarrageHandler.tickPersistent(boss);
        CrimsonHorizonHandler.tickPersistent(boss);
        HeavenbreakerRushHandler.tickPassive(boss);
        RancorStormHandler.tickPersistent(boss);
        BlazingEdictHandler.tickPersistent(boss);
        // Timers tick down every call, whatever the director is doing.
        cooldowns.replaceAll((id, value) -> Math.max(0, value - 1));
        roleFatigue.replaceAll((role, value) -> Math.max(0, value - 1));
        if (teleportCooldown > 0) teleportCooldown--;
        if (teleportVanishTicks > 0) {
            teleportVanishTicks--;
            if (teleportVanishTicks == 0) boss.setInvisible(false);
        }
        // While staggered, nothing after this runs; animation 0 is sent on the tick the stagger
        // ends.
        if (staggerTicks > 0) {
            boss.getNavigation().stop();
            if (--staggerTicks == 0) boss.animate(0);
            return;
        }
        if (current != null) {
            PaimonMove running = current;
            boolean done = running.advance();
            // Finishes only if advance left current unchanged, so a move started or cancelled
            // during advance is not finished by mistake.
            if (current == running && done) {
                running.finish(); current = null; boss.setMove(-1); MoveId finished = currentId; currentId = null; finishLink(finished);
            }
            return;
        }
        LivingEntity target = boss.getTarget();
        if (target == null) {
            // Losing the target clears visibility and the distance trend, so old movement doesn't
            // bias the next fight.
            boss.getNavigation().stop(); boss.setInvisible(false); teleportVanishTicks = 0; lastDistance = Double.NaN; retreatTicks = 0; approachTicks = 0; return;
        }
        double distance = boss.distanceTo(target);
        updateTrend(distance);
        // Teleporting is checked before the wait countdown, so a far target is answered right
        // away.
        if (distance >= TELEPORT_RANGE && teleportCooldown <= 0 && teleportVanishTicks <= 0) { teleportNear(target); return; }
        // A far target or a large height gap shortens any longer wait to 6 ticks.
        if (distance >= 13.0 && waitTicks > 6) waitTicks = 6;
        if (Math.abs(target.getY() - boss.getY()) > 4.5 && waitTicks > 6) waitTicks = 6;
        // Post-decrement: with waitTicks 6 the director idles 6 ticks and chooses on the 7th.
        if (waitTicks-- > 0) return;
        // The healing flag is used up even when no punish move is available.
        if (noticedHealing) { noticedHealing = false; MoveId punish = chooseHealingPunish(distance); if (punish != null) { start(punish); return; } }
        if (boss.secondPhase()) {
            // Max(1, …) avoids dividing by zero; FINAL_SENTENCE is tested first, so at 0.28 or
            // below it wins over KNEEL.
            float hp = boss.getHealth() / Math.max(1, boss.getMaxHealth());
            if (hp <= 0.28F && !usedUltimates.contains(MoveId.FINAL_SENTENCE) && cooldowns.getOrDefault(MoveId.FINAL_SENTENCE, 0) <= 0) { start(MoveId.FINAL_SENTENCE); return; }
            if (hp <= 0.67F && !usedUltimates.contains(MoveId.KNEEL) && cooldowns.getOrDefault(MoveId.KNEEL, 0) <= 0) { start(MoveId.KNEEL); return; }
        }
        List<Scored> candidates = score(target, distance, false);
        // The second pass ignores hard recency and the repeated-role rule, so those rules only
        // block a move when something else scores positive.
        if (candidates.isEmpty()) candidates = score(target, distance, true);
        // Nothing scored above zero: retry after 8 ticks when far, 14 when close.
        if (candidates.isEmpty()) { waitTicks = distance > IMPERIAL_HALO_MIN_RANGE ? 8 : 14; return; }
        // SelectVaried relies on this descending order.
        candidates.sort(Comparator.comparingInt(Scored::score).reversed());
        start(selectVaried(candidates));
    }

    /**
     * Lands about 6.4 blocks from the target's ground point, on the boss's side, with a random
     * turn of up to ±0.42 passed to rotate. If the boss is directly above, a random direction is
     * used. The boss then faces the target and stays invisible for 8 ticks.
     */
    private void teleportNear(LivingEntity target) {
        Vec3 targetGround = PaimonHitboxes.ground(boss, target.position());
        Vec3 away = PaimonHitboxes.flat(boss.position().subtract(targetGround));
        if (away.lengthSqr() < 1.0E-8) {
            double angle = boss.getRandom().nextDouble() * Math.PI * 2.0;
            away = new Vec3(Math.cos(angle), 0, Math.sin(angle));
        } else away = away.normalize();
        double turn = (boss.getRandom().nextDouble() - 0.5) * 0.84;
        Vec3 approach = PaimonHitboxes.rotate(away, turn);
        Vec3 wanted = targetGround.add(approach.scale(TELEPORT_LANDING_DISTANCE));
        Vec3 placed = boss.mobility().teleportReposition(wanted, boss.getRandom().nextInt());
        Vec3 facing = PaimonHitboxes.flat(target.position().subtract(placed));
        if (facing.lengthSqr() > 1.0E-8) boss.face(facing);
        boss.setInvisible(true); teleportVanishTicks = 8; teleportCooldown = TELEPORT_COOLDOWN; waitTicks = 11;
    }

    /**
     * Priority: halo barrage from 14 or more, then crimson horizon, then royal cleave within 8;
     * each needs a finished cooldown and no matching lingering effect.
     */
    private MoveId chooseHealingPunish(double distance) {
        if (distance >= IMPERIAL_HALO_MIN_RANGE && cooldowns.getOrDefault(MoveId.IMPERIAL_HALO_BARRAGE, 0) <= 0 && !ImperialHaloBarrageHandler.hasPersistentVolley(boss)) return MoveId.IMPERIAL_HALO_BARRAGE;
        if (cooldowns.getOrDefault(MoveId.CRIMSON_HORIZON, 0) <= 0 && !CrimsonHorizonHandler.hasPersistentTrail(boss)) return MoveId.CRIMSON_HORIZON;
        if (distance <= SERAPHIC_COMET_MAX_RANGE && cooldowns.getOrDefault(MoveId.ROYAL_CLEAVE_CHAIN, 0) <= 0) return MoveId.ROYAL_CLEAVE_CHAIN;
        return null;
    }

    /**
     * Deltas within ±0.18 decay both counters. Moving away by 0.3 per tick for five ticks gives
     * retreatTicks 5, which turns on the scoring bonus for artillery and beam moves.
     */
    private void updateTrend(double distance) {
        if (Double.isFinite(lastDistance)) {
            double delta = distance - lastDistance;
            if (delta > 0.18) { retreatTicks = Math.min(30, retreatTicks + 1); approachTicks = Math.max(0, approachTicks - 2); }
            else if (delta < -0.18) { approachTicks = Math.min(30, approachTicks + 1); retreatTicks = Math.max(0, retreatTicks - 2); }
            else { retreatTicks = Math.max(0, retreatTicks - 1); approachTicks = Math.max(0, approachTicks - 1); }
        }
        lastDistance = distance;
    }

    /**
     * Hard filters come first, then additive modifiers. Example: at distance 3, SERAPHIC_COMET
     * gets 34 (aerial) + 68 = 102, minus any penalties, ±2 jitter.
     */
    private List<Scored> score(LivingEntity target, double distance, boolean relaxed) {
        List<Scored> result = new ArrayList<>();
        double vertical = Math.abs(target.getY() - boss.getY());
        for (MoveId id : MoveId.values()) {
            // These two are never chosen here; THRONEBREAKER only appears through the swap in
            // start.
            if (id == MoveId.THRONEBREAKER || id == MoveId.FUNERAL_CONSTELLATION) continue;
            if (!selectable(id) || (id.phase > 0 && !boss.secondPhase()) || cooldowns.getOrDefault(id, 0) > 0) continue;
            if (id == MoveId.IMPERIAL_HALO_BARRAGE && (distance < IMPERIAL_HALO_MIN_RANGE || ImperialHaloBarrageHandler.hasPersistentVolley(boss))) continue;
            if (id == MoveId.CRIMSON_HORIZON && CrimsonHorizonHandler.hasPersistentTrail(boss)) continue;
            if (id == MoveId.SERAPHIC_COMET && distance > SERAPHIC_COMET_MAX_RANGE) continue;
            if (id == MoveId.BLACK_SUN_COLLAPSE && !boss.secondPhase()) continue;
            if (!relaxed && isHardRecent(id)) continue;
            Role role = role(id);
            if (!relaxed && repeatedRoleWouldBeBad(role)) continue;
            int score = rangeScore(role, distance);
            // A height gap over 3 favours aerial and artillery moves over melee.
            if (vertical > 3) { if (role == Role.AERIAL || role == Role.ARTILLERY) score += 10; if (role == Role.MELEE) score -= 10; }
            if (retreatTicks >= 5) { if (role == Role.ARTILLERY || role == Role.GIANT_BEAM) score += 9; if (role == Role.MELEE) score -= 8; }
            if (approachTicks >= 5 && distance < 7) { if (role == Role.MELEE || role == Role.AERIAL) score += 9; if (role == Role.ARTILLERY) score -= 6; }
            if (id == MoveId.SERAPHIC_COMET) { if (distance < 3.25) score += 68; else if (distance < 5.5) score += 52; else score += 30; if (approachTicks >= 3) score += 12; }
            if (id == MoveId.IMPERIAL_HALO_BARRAGE && !boss.secondPhase()) score -= 8;
            if (id == MoveId.BLACK_SUN_COLLAPSE) { score += 24; if (distance > 12) score += 10; if (retreatTicks >= 4) score += 8; }
            // Integer division: fatigue below 6 costs nothing.
            score -= softRecencyPenalty(id); score -= roleFatigue.getOrDefault(role, 0) / 6;
            score -= uses.getOrDefault(id, 0) * (id == MoveId.IMPERIAL_HALO_BARRAGE ? 14 : 7);
            // small deterministic jitter in [-2, 2] so equal scores don't always resolve the same way
            int salt = id.ordinal() * 31 + boss.tickCount * 7 + boss.getId() * 13; salt ^= salt >>> 16;
            // FloorMod keeps the result in 0..4 even when salt is negative.
            score += Math.floorMod(salt, 5) - 2;
            if (score > 0) result.add(new Scored(id, score));
        }
        return result;
    }

    /**
     * Only these six moves can come out of score; start also accepts ultimates, HEAVENBREAKER_RUSH
     * and THRONEBREAKER.
     */
    private boolean selectable(MoveId id) {
        return id == MoveId.ROYAL_CLEAVE_CHAIN || id == MoveId.SERAPHIC_COMET || id == MoveId.CRIMSON_HORIZON
                || id == MoveId.HEAVENFALL_ARSENAL || id == MoveId.IMPERIAL_HALO_BARRAGE || id == MoveId.BLACK_SUN_COLLAPSE;
    }

    private boolean isHardRecent(MoveId id) { int index = 0; for (MoveId recentId : recent) { if (index++ >= 3) break; if (recentId == id) return true; } return false; }
    /**
     * True when the two most recent roles both equal role, so the strict pass blocks a third move
     * of that role in a row.
     */
    private boolean repeatedRoleWouldBeBad(Role role) { if (recentRoles.size() < 2) return false; Role first = null, second = null; int index = 0; for (Role value : recentRoles) { if (index == 0) first = value; if (index == 1) second = value; if (++index >= 2) break; } return first == role && second == role; }

    private Role role(MoveId id) { return switch (id) {
        case ROYAL_CLEAVE_CHAIN, HEAVENBREAKER_RUSH, FUNERAL_CONSTELLATION, PHANTOM_PROCESSION, KNEEL, FINAL_SENTENCE -> Role.MELEE;
        case SERAPHIC_COMET -> Role.AERIAL;
        case CRIMSON_HORIZON, THRONEBREAKER, HEAVENFALL_ARSENAL -> Role.GIANT_BEAM;
        case IMPERIAL_HALO_BARRAGE, BLACK_SUN_COLLAPSE -> Role.ARTILLERY;
    }; }

    /**
     * Bands: under 3.25, under 7, under 14, and beyond.
     */
    private int rangeScore(Role role, double distance) {
        if (distance < 3.25) return switch (role) { case MELEE -> 44; case AERIAL -> 34; case ARTILLERY -> 8; case GIANT_BEAM -> 12; };
        if (distance < 7) return switch (role) { case MELEE -> 38; case AERIAL -> 32; case ARTILLERY -> 18; case GIANT_BEAM -> 24; };
        if (distance < IMPERIAL_HALO_MIN_RANGE) return switch (role) { case MELEE -> 8; case AERIAL -> 22; case ARTILLERY -> 34; case GIANT_BEAM -> 37; };
        return switch (role) { case MELEE -> -100; case AERIAL -> 6; case ARTILLERY -> 42; case GIANT_BEAM -> 38; };
    }

    /**
     * Weighted roll over the top four. Example: scores 60, 50, 45, 40 give floor 35 and weights
     * 30, 22, 17, 12 (total 81), so the leader wins 30 of 81 rolls. The +2 on non-leaders narrows
     * the gap.
     */
    private MoveId selectVaried(List<Scored> candidates) {
        int pool = Math.min(4, candidates.size());
        if (pool == 1) return candidates.get(0).id();
        int floor = Math.max(1, candidates.get(pool - 1).score() - 5);
        int[] weights = new int[pool]; int total = 0;
        for (int i = 0; i < pool; i++) { Scored candidate = candidates.get(i); int weight = Math.max(1, candidate.score() - floor + 5); if (i > 0) weight += 2; weights[i] = weight; total += weight; }
        int roll = boss.getRandom().nextInt(total);
        for (int i = 0; i < pool; i++) { roll -= weights[i]; if (roll < 0) return candidates.get(i).id(); }
        return candidates.get(0).id();
    }

    /**
     * 48 for the newest entry, dropping 8 per position to 8 at the sixth; repeats take the
     * largest.
     */
    private int softRecencyPenalty(MoveId id) { int penalty = 0, index = 0; for (MoveId recentId : recent) { if (recentId == id) penalty = Math.max(penalty, 48 - index * 8); index++; } return penalty; }
    private int roleFatigueFor(Role role) { return switch (role) { case MELEE -> 110; case AERIAL -> 105; case ARTILLERY -> 145; case GIANT_BEAM -> 150; }; }

    /**
     * A null id only sets a 16-tick wait. Ultimates skip role bookkeeping and wait 64 ticks. Royal
     * cleave gets a short wait and holds off teleporting for at least 100 ticks. Other moves wait
     * 24–38 ticks in phase two and 31–48 in phase one.
     */
    private void finishLink(MoveId finished) {
        if (finished == null) { waitTicks = 16; return; }
        cooldowns.put(finished, finished.cooldown);
        if (finished == MoveId.THRONEBREAKER) cooldowns.put(MoveId.CRIMSON_HORIZON, MoveId.CRIMSON_HORIZON.cooldown);
        uses.put(finished, uses.getOrDefault(finished, 0) + 1); recent.addFirst(finished); while (recent.size() > 6) recent.removeLast();
        if (finished.ultimate) { usedUltimates.add(finished); waitTicks = 64; return; }
        Role role = role(finished); roleFatigue.put(role, roleFatigueFor(role)); recentRoles.addFirst(role); while (recentRoles.size() > 4) recentRoles.removeLast();
        if (finished == MoveId.ROYAL_CLEAVE_CHAIN) { teleportCooldown = Math.max(teleportCooldown, 100); waitTicks = boss.secondPhase() ? 16 : 20; return; }
        waitTicks = boss.secondPhase() ? 24 + boss.getRandom().nextInt(15) : 31 + boss.getRandom().nextInt(18);
    }

    /**
     * In phase two, a ready THRONEBREAKER replaces CRIMSON_HORIZON one time in five.
     */
    public void start(MoveId id) {
        if (id == MoveId.CRIMSON_HORIZON && boss.secondPhase() && cooldowns.getOrDefault(MoveId.THRONEBREAKER, 0) <= 0
                && boss.getRandom().nextInt(5) == 0) id = MoveId.THRONEBREAKER;
        if (id.phase > 0 && !boss.secondPhase()) { waitTicks = 10; return; }
        if (!id.ultimate && !selectable(id) && id != MoveId.HEAVENBREAKER_RUSH && id != MoveId.THRONEBREAKER) { waitTicks = 10; return; }
        // The running move is cancelled before the factory builds the next one.
        if (current != null) current.cancel();
        PaimonMove next = PaimonMoveFactory.create(boss, id);
        // A null from the factory leaves the boss idle for 10 ticks.
        if (next == null) { current = null; currentId = null; boss.setMove(-1); waitTicks = 10; return; }
        // Marking the ultimate at start keeps an interrupted ultimate from being forced again.
        currentId = id; current = next; boss.setMove(id.ordinal()); if (id.ultimate) usedUltimates.add(id); current.start();
    }

    /**
     * Unlike reset, this keeps usedUltimates and the lingering blazing edict and rush state, and
     * allows a teleport after 25 ticks.
     */
    public void phaseTwoOpener() {
        cancel(); cooldowns.clear(); recent.clear(); recentRoles.clear(); roleFatigue.replaceAll((role, value) -> 0); uses.replaceAll((id, value) -> 0);
        retreatTicks = 0; approachTicks = 0; lastDistance = Double.NaN; noticedHealing = false; teleportCooldown = 25; boss.getNavigation().stop(); boss.setDeltaMovement(Vec3.ZERO); waitTicks = 16;
    }

    /**
     * Only ever lengthens the current wait.
     */
    public void grace(int ticks) { waitTicks = Math.max(waitTicks, ticks); }
    /**
     * Keeps the longer of the current and new stagger; animation 7 plays meanwhile.
     */
    public void stagger(int ticks) { cancel(); staggerTicks = Math.max(staggerTicks, ticks); boss.animate(7); }
    public void noticedHealing() { noticedHealing = true; }
    public boolean recovering() { return current != null && current.recovering(); }
    public boolean intercept(LivingEntity attacker, float amount) { return current != null && current.intercept(attacker, amount); }
    /**
     * Clears the rancor and crimson lingering effects but leaves the halo, blazing edict and rush
     * passive running.
     */
    public void cancel() { RancorStormHandler.clearPersistent(boss); if (current != null) { current.cancel(); current = null; } CrimsonHorizonHandler.clearPersistent(boss); currentId = null; boss.setMove(-1); boss.setInvisible(false); teleportVanishTicks = 0; }
    /**
     * Returns the director to its just-built state, including the 40-tick opening wait and
     * clearing of all lingering effects it resets.
     */
    public void reset() { BlazingEdictHandler.clearPersistent(boss); RancorStormHandler.clearPersistent(boss); cancel(); cooldowns.clear(); recent.clear(); recentRoles.clear(); usedUltimates.clear(); roleFatigue.replaceAll((role, value) -> 0); uses.replaceAll((id, value) -> 0); HeavenbreakerRushHandler.clearPassive(boss); waitTicks = 40; staggerTicks = 0; teleportCooldown = 0; teleportVanishTicks = 0; noticedHealing = false; lastDistance = Double.NaN; retreatTicks = 0; approachTicks = 0; }
}
