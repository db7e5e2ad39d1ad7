/*
 * Tracks each player's Spy storyline progress plus one shared world state for the spy. Every
 * public mutator checks its preconditions and either returns false with nothing changed or stores
 * a new immutable Progress and returns true. Players with no entry read as fresh progress, so the
 * first successful write creates their entry. The world moves from ALIVE to REPORTED through
 * report and then to DEAD through settleIfUnobserved. Once DEAD, offers, acceptance, reporting and
 * joining are refused, and discover moves waiting players on to SPY_DEAD or CONTACT_LOST.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy.core;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Per-player progress and world state transitions for the Spy storyline.
 */
public final class SpyStory {
    public enum Step {
        NOT_MET,
        OFFERED,
        DECLINED,
        ACCEPTED,
        PAIMON_SPARED,
        PAIMON_LEFT_TO_DIE,
        PAIMON_DEFEATED,
        LEGACY_REWARDED,
        COMPLETED_CONTRACT,
        CULT_DECLINED,
        SPY_REPORTED,
        SPY_DEAD,
        COMPLETED_CULT,
        COMPLETED_PAIMON,
        CONTACT_LOST
    }

    public enum WorldState {ALIVE, REPORTED, DEAD}

    public enum Mercy {NONE, SPARED, LEFT_TO_DIE}

    public enum Departure {PRESENT, LEFT_CASTLE}

    /**
     * paimon holds the boss id recorded by mercy or report; signetReadyAt is the game time from
     * which the signet can be used again, so 0 means it is ready.
     */
    public record Progress(Step step, Mercy mercy, UUID paimon, Departure departure, int cultReputation,
                           int paimonFavor, long signetReadyAt) {
        public static Progress fresh() {
            return new Progress(Step.NOT_MET, Mercy.NONE, null, Departure.PRESENT, 0, 0, 0L);
        }

        /**
         * Copies every field except the step, which is replaced.
         */
        private Progress step(Step next) {
            return new Progress(next, mercy, paimon, departure, cultReputation, paimonFavor, signetReadyAt);
        }
    }

    private WorldState world = WorldState.ALIVE;
    private final Map<UUID, Progress> players = new HashMap<>();

    public WorldState world() {
        return world;
    }

    public Progress get(UUID player) {
        // The fresh default is not stored, so reading a player never adds an entry.
        return players.getOrDefault(player, Progress.fresh());
    }

    public Map<UUID, Progress> snapshot() {
        // Returns an immutable copy, so later changes to the story do not show up in it.
        return Map.copyOf(players);
    }

    public boolean forget(UUID player) {
        return players.remove(player) != null;
    }

    /**
     * Rebuilds a story from a saved world state and player map; putAll copies the entries, so
     * changes to the passed map afterwards have no effect.
     */
    public static SpyStory restore(WorldState state, Map<UUID, Progress> players) {
        var story = new SpyStory();
        story.world = state;
        story.players.putAll(players);
        return story;
    }

    public boolean offer(UUID player) {
        var p = get(player);
        // Since && binds tighter than ||, an offer fails if mercy was already chosen or the step
        // is neither NOT_MET nor DECLINED, so a player who declined can be offered again.
        if (world == WorldState.DEAD || p.mercy != Mercy.NONE || p.step != Step.NOT_MET && p.step != Step.DECLINED)
            return false;
        players.put(player, p.step(Step.OFFERED));
        return true;
    }

    public boolean refuse(UUID player) {
        return transition(player, Step.OFFERED, Step.DECLINED);
    }

    public boolean accept(UUID player) {
        if (world == WorldState.DEAD || get(player).mercy != Mercy.NONE)
            return false;
        return transition(player, Step.OFFERED, Step.ACCEPTED);
    }

    public boolean mercy(UUID player, UUID boss, boolean spare) {
        var p = get(player);
        if (p.mercy != Mercy.NONE)
            return false;
        // The mercy choice can be made only once. The step advances only from ACCEPTED, otherwise
        // it stays as is, yet mercy and boss are still recorded; for example, a player in OFFERED
        // who spares the boss stays OFFERED but can no longer be offered or accept.
        var next = p.step != Step.ACCEPTED ? p.step :
                world == WorldState.DEAD ? Step.CONTACT_LOST : spare ? Step.PAIMON_SPARED : Step.PAIMON_LEFT_TO_DIE;
        players.put(player, new Progress(next, spare ? Mercy.SPARED : Mercy.LEFT_TO_DIE, boss, p.departure,
                p.cultReputation, p.paimonFavor, p.signetReadyAt));
        return true;
    }

    public boolean missedEncounter(UUID player) {
        var p = get(player);
        // Applies only before a mercy choice and while the player is still at one of the four
        // earliest steps.
        if (p.mercy != Mercy.NONE
                || p.step != Step.NOT_MET && p.step != Step.OFFERED && p.step != Step.DECLINED && p.step != Step.ACCEPTED)
            return false;
        players.put(player, p.step(Step.CONTACT_LOST));
        return true;
    }

    public boolean canReport(UUID player, UUID boss) {
        var p = get(player);
        return boss != null && world != WorldState.DEAD && p.step == Step.PAIMON_SPARED && p.mercy == Mercy.SPARED;
    }

    public boolean report(UUID player, UUID boss) {
        if (!canReport(player, boss))
            return false;
        var p = get(player);
        // Reporting resets departure to PRESENT, takes 50 cult reputation and adds 25 favor;
        // starting from 0 and 0 this gives -50 and 25.
        players.put(player, new Progress(Step.SPY_REPORTED, p.mercy, boss, Departure.PRESENT,
                p.cultReputation - 50, p.paimonFavor + 25, p.signetReadyAt));
        // The world state is shared, so one report changes it for all players.
        world = WorldState.REPORTED;
        return true;
    }

    public boolean observedOutside(UUID player) {
        var p = get(player);
        // Marks departure only once, and only for a player who has reported.
        if (p.step != Step.SPY_REPORTED || p.departure != Departure.PRESENT)
            return false;
        players.put(player, new Progress(p.step, p.mercy, p.paimon, Departure.LEFT_CASTLE,
                p.cultReputation, p.paimonFavor, p.signetReadyAt));
        return true;
    }

    public boolean settleIfUnobserved(boolean anyObserver) {
        // Settles only when the world is REPORTED, no one is watching, and at least one reporting
        // player has left the castle.
        if (world != WorldState.REPORTED || anyObserver
                || !players.values().stream().anyMatch(
                p -> p.step == Step.SPY_REPORTED && p.departure == Departure.LEFT_CASTLE))
            return false;
        world = WorldState.DEAD;
        return true;
    }

    public boolean discover(UUID player) {
        if (world != WorldState.DEAD)
            return false;
        var p = get(player);
        if (p.step == Step.SPY_REPORTED)
            return transition(player, Step.SPY_REPORTED, Step.SPY_DEAD);
        // Players who are past these steps, or have not yet been offered anything, are left
        // unchanged.
        if (p.step != Step.ACCEPTED && p.step != Step.OFFERED && p.step != Step.PAIMON_SPARED)
            return false;
        players.put(player, p.step(Step.CONTACT_LOST));
        return true;
    }

    public boolean completeCult(UUID player) {
        var p = get(player);
        if (p.step != Step.PAIMON_DEFEATED)
            return false;
        // Moves the player to COMPLETED_CONTRACT, not COMPLETED_CULT, and adds 100 cult
        // reputation.
        players.put(player, new Progress(Step.COMPLETED_CONTRACT, p.mercy, p.paimon, p.departure,
                p.cultReputation + 100, p.paimonFavor, p.signetReadyAt));
        return true;
    }

    public boolean followUp(UUID player, UUID boss) {
        var p = get(player);
        // Requires that the boss match the one recorded for the player; boss is dereferenced here,
        // so a null boss throws.
        if (p.step != Step.SPY_DEAD || !boss.equals(p.paimon))
            return false;
        players.put(player, new Progress(Step.COMPLETED_PAIMON, p.mercy, p.paimon, p.departure,
                p.cultReputation, p.paimonFavor + 10, p.signetReadyAt));
        return true;
    }

    public boolean defeated(UUID player, UUID boss) {
        var p = get(player);
        if (!boss.equals(p.paimon))
            return false;
        // A player at LEGACY_REWARDED goes straight to COMPLETED_CONTRACT; otherwise only a player
        // who left the boss to die moves to PAIMON_DEFEATED.
        if (p.step == Step.LEGACY_REWARDED)
            return transition(player, Step.LEGACY_REWARDED, Step.COMPLETED_CONTRACT);
        return transition(player, Step.PAIMON_LEFT_TO_DIE, Step.PAIMON_DEFEATED);
    }

    public boolean canJoin(UUID player) {
        var step = get(player).step;
        // Joining is open both after finishing the contract and after declining the cult, as long
        // as the spy is not dead.
        return world != WorldState.DEAD && (step == Step.COMPLETED_CONTRACT || step == Step.CULT_DECLINED);
    }

    public boolean joinCult(UUID player) {
        if (!canJoin(player))
            return false;
        players.put(player, get(player).step(Step.COMPLETED_CULT));
        return true;
    }

    public boolean declineCult(UUID player) {
        return transition(player, Step.COMPLETED_CONTRACT, Step.CULT_DECLINED);
    }

    public boolean hasReward(UUID player) {
        var step = get(player).step;
        // These four steps are the ones that unlock the signet in useSignet.
        return step == Step.LEGACY_REWARDED || step == Step.COMPLETED_CONTRACT
                || step == Step.CULT_DECLINED || step == Step.COMPLETED_CULT;
    }

    public boolean hasCultAccess(UUID player) {
        return get(player).step == Step.COMPLETED_CULT;
    }

    public boolean hasPaimonAccess(UUID player) {
        return get(player).step == Step.COMPLETED_PAIMON;
    }

    public boolean useSignet(UUID player, long gameTime) {
        var p = get(player);
        // A time equal to signetReadyAt passes; each use starts an 80-tick cooldown, so a use at
        // 1000 allows the next use at 1080.
        if (!hasReward(player) || gameTime < p.signetReadyAt)
            return false;
        players.put(player, new Progress(p.step, p.mercy, p.paimon, p.departure,
                p.cultReputation, p.paimonFavor, gameTime + 80L));
        return true;
    }

    /**
     * Moves the player to the target step only if they are at exactly the expected step, keeping
     * all other fields.
     */
    private boolean transition(UUID player, Step from, Step to) {
        var p = get(player);
        if (p.step != from)
            return false;
        players.put(player, p.step(to));
        return true;
    }
}
