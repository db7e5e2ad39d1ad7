/*
 * Holds the newest packet for one attack cue and advances its age locally between packets,
 * counting 50 ms per tick on top of the packet's own age. For cue 3 with move codes 3, 5, 6 or 8,
 * each update starts the endpoints at the position currently drawn and slides them to the new
 * packet's endpoints over 50 ms, so moving beams do not jump. owner and bossPosition resolve the
 * live boss entity, and bossPosition falls back to from() when the boss is absent.
 */
package com.github.prinevo.wrathofpaimon.paimon.client.fx;

import com.github.prinevo.wrathofpaimon.paimon.client.PaimonClientClock;
import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;
import com.github.prinevo.wrathofpaimon.paimon.network.PaimonFxS2C;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

/** Single client copy of a Paimon attack cue. */
public final class PaimonFxCast {
    private PaimonFxS2C packet; private long received; private Vec3 previousFrom, previousTo;
    public PaimonFxCast(PaimonFxS2C packet) { update(packet); }
    public void update(PaimonFxS2C packet) {
        // Captures from() and to() before the packet is replaced, so the new slide starts exactly
        // where the previous one was drawn; otherwise the previous endpoints equal the new ones
        // and no sliding happens.
        if (this.packet != null && interpolated(packet)) { previousFrom = from(); previousTo = to(); } else { previousFrom = packet.from(); previousTo = packet.to(); }
        this.packet = packet; received = PaimonClientClock.now();
    }
    private static boolean interpolated(PaimonFxS2C p) { return p.cue() == 3 && (p.move() == 3 || p.move() == 5 || p.move() == 6 || p.move() == 8); }
    private double interpolation() { return Math.max(0, Math.min(1, (PaimonClientClock.now() - received) / 50.0)); }
    public PaimonFxS2C packet() { return packet; }
    /**
     * Age in ticks is the packet's age plus local elapsed time divided by 50, never beyond
     * duration.
     */
    public double age() { return Math.min(packet.duration(), packet.age() + (PaimonClientClock.now() - received) / 50.0); }
    /**
     * Expiry allows the remaining duration plus 24 ticks, with a floor of 4000 ms; for example,
     * duration 40 and age 10 give 54 × 50 = 2700 ms, so 4000 ms applies.
     */
    public boolean expired() { return PaimonClientClock.now() - received > Math.max(4000, (packet.duration() - packet.age() + 24) * 50L); }
    public double progress() { return Math.max(0, Math.min(1, age() / Math.max(1, packet.duration()))); }
    /**
     * Fades out over the last 3 ticks of the duration.
     */
    public float alpha() { return (float) Math.min(1, Math.max(0, (packet.duration() - age()) / 3.0)); }
    public Vec3 from() { return interpolated(packet) ? previousFrom.lerp(packet.from(), interpolation()) : packet.from(); }
    public Vec3 to() { return interpolated(packet) ? previousTo.lerp(packet.to(), interpolation()) : packet.to(); }
    public float radius() { return packet.radius(); }
    public int cue() { return packet.cue(); }
    public int seed() { return packet.seed(); }
    public Vec3 point() { return from().lerp(to(), progress()); }
    public PaimonEntity owner() {
        ClientLevel level = Minecraft.getInstance().level;
        // Checks the UUID as well as the network id, so an entity that reuses the id is not taken
        // as the boss.
        return level != null && level.getEntity(packet.bossId()) instanceof PaimonEntity p && p.getUUID().equals(packet.bossUuid()) ? p : null;
    }
    public Vec3 bossPosition(float t) {
        PaimonEntity p = owner();
        return p == null ? from() : new Vec3(p.xOld + (p.getX()-p.xOld)*t, p.yOld + (p.getY()-p.yOld)*t, p.zOld + (p.getZ()-p.zOld)*t);
    }
}
