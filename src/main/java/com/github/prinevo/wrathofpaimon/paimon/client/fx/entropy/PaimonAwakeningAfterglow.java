/*
 * Holds a revival tail for each boss that leaves its revival scene (mode 1) for a phase-two fight,
 * so revival visuals keep playing after the live scene switches to fight mode. handoff starts or
 * drops a tail per boss. tick ages every tail by one and discards those at END. snapshot returns
 * the tails for the ceremony client to merge with its live scenes.
 */
package com.github.prinevo.wrathofpaimon.paimon.client.fx.entropy;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PaimonAwakeningAfterglow {
    /**
     * Tails are removed once their age reaches 710.
     */
    public static final int END = 710;
    private final Map<UUID, PaimonCeremonyClient.Scene> tails = new LinkedHashMap<>();

    public void handoff(PaimonCeremonyClient.Scene previous, PaimonCeremonyClient.Scene next) {
        // Any scene that is not a fighting phase-two mode 0 scene cancels that boss's tail.
        if (next.mode() != 0 || !next.fighting() || !next.phaseTwo()) { tails.remove(next.id()); return; }
        // A tail starts on the tick a boss moves from revival to that fight. It continues as a
        // non-fighting mode 1 scene aged at least 600, so a revival ending at age 580 resumes at
        // 600 and lasts 110 ticks until END.
        if (previous != null && previous.mode() == 1 && next.mode() == 0 && next.fighting() && next.phaseTwo()) tails.put(next.id(), new PaimonCeremonyClient.Scene(previous.id(), previous.center(), previous.arena(), 1, Math.max(600.0, previous.age() + 1.0), previous.yaw(), true, false, next.clock()));
    }
    public void tick() {
        // Each tail is rebuilt with age and clock advanced by one tick.
        tails.replaceAll((id,s) -> new PaimonCeremonyClient.Scene(id,s.center(),s.arena(),1,s.age()+1,s.yaw(),true,false,s.clock()+1));
        tails.values().removeIf(s -> s.age() >= END);
    }
    public void cancel(UUID id) { tails.remove(id); }
    public boolean active() { return !tails.isEmpty(); }
    public List<PaimonCeremonyClient.Scene> snapshot() { return List.copyOf(tails.values()); }
    public void clear() { tails.clear(); }
}
