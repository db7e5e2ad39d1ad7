/*
 * Runs a flying bombing-run move: the boss climbs, crosses over the target's predicted position,
 * drops orbs, then descends and lands. begin() fixes the geometry: a forward direction toward the
 * predicted target, a perpendicular side direction, a takeoff point 8.4 blocks up, a flight end 30
 * blocks past the target center shifted 4 blocks to a random side and 8.8 blocks up, and a landing
 * point on the ground beyond it. update() follows tick windows: it climbs through tick 18, flies
 * from tick 20 to 82, descends from tick 86 to 108, and restores gravity at tick 110. Each orb
 * dropped during flight is stored with its own impact tick and resolved once in the loop over
 * drops, and finish() restores gravity whatever tick the move ends on.
 */
package com.github.prinevo.wrathofpaimon.paimon.combat.moves;

import com.github.prinevo.wrathofpaimon.finish.WopAudio;
import com.github.prinevo.wrathofpaimon.paimon.combat.MoveId;
import com.github.prinevo.wrathofpaimon.paimon.combat.PaimonHitboxes;
import com.github.prinevo.wrathofpaimon.paimon.combat.PaimonMove;
import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class SeraphicCometHandler extends PaimonMove {
    private static final int TAKEOFF_END = 18;
    private static final int FLIGHT_START = 20;
    private static final int FLIGHT_END = 82;
    private static final int DROP_START = 24;
    private static final int DROP_END = 79;
    private static final int DROP_INTERVAL = 5;
    private static final int DROP_IMPACT_DELAY = 30;
    private static final int DROP_VFX_LIFE = 34;
    private static final double TAKEOFF_HEIGHT = 8.4;
    private static final double FLY_DISTANCE = 30.0;
    private static final double FLY_HEIGHT = 8.8;
    private static final double FLY_SIDE = 4.0;
    private static final double ORB_TRAIL_BACK = 1.35;
    private static final double ORB_TRAIL_SIDE = 0.72;
    private static final double ORB_TRAIL_HEIGHT = 0.95;
    private static final double ORB_IMPACT_RADIUS = 1.85;
    private static final float ORB_IMPACT_DAMAGE = 8.2f;

    private final List<OrbDrop> drops = new ArrayList<>();
    private Vec3 takeoff = Vec3.ZERO;
    private Vec3 flightForward = new Vec3(0.0, 0.0, 1.0);
    private Vec3 flightSide = new Vec3(1.0, 0.0, 0.0);
    private Vec3 flightEnd = Vec3.ZERO;
    private Vec3 landing = Vec3.ZERO;
    private int orbSerial;

    public SeraphicCometHandler(PaimonEntity boss) {
        super(boss, MoveId.SERAPHIC_COMET);
    }

    @Override
    protected void begin() {
        WopAudio.moveStart(boss, "SeraphicCometHandler");
        boss.getNavigation().stop();
        boss.setNoGravity(true);
        boss.animate(14);
        Vec3 center = ground(predictedTarget(0.70));
        Vec3 f = PaimonHitboxes.flat(center.subtract(boss.position()));
        if (f.lengthSqr() < 1.0e-8) f = new Vec3(0.0, 0.0, 1.0);
        else f = f.normalize();
        flightForward = f;
        // A 90-degree turn of forward in the horizontal plane, giving the right-hand side.
        flightSide = new Vec3(-f.z, 0.0, f.x);
        double sideSign = boss.getRandom().nextBoolean() ? 1.0 : -1.0;
        takeoff = boss.position().add(0.0, TAKEOFF_HEIGHT, 0.0);
        flightEnd = center.add(flightForward.scale(FLY_DISTANCE))
                .add(flightSide.scale(FLY_SIDE * sideSign))
                .add(0.0, FLY_HEIGHT, 0.0);
        // Lands on the ground below the flight end, pushed 2.2 blocks farther along the flight
        // path.
        landing = ground(flightEnd).add(flightForward.scale(2.2));
        fx(4, boss.position().add(0.0, 1.1, 0.0), takeoff, 2.1f, 24, 1000);
    }

    @Override
    protected void update() {
        boss.getNavigation().stop();

        if (tick <= TAKEOFF_END) {
            boss.setNoGravity(true);
            commitToward(takeoff, 0.64, 0.76);
        }
        if (tick == FLIGHT_START) { boss.animate(2); castSound(0.82f); }
        if (tick >= FLIGHT_START && tick <= FLIGHT_END) {
            boss.setNoGravity(true);
            commitToward(flightEnd, 0.88, 0.06);
            boss.face(flightForward);
            // Drops an orb every 5 ticks from 24 to 79 (24, 29, ... 79), which makes 12 orbs.
            if (tick >= DROP_START && tick <= DROP_END && (tick - DROP_START) % DROP_INTERVAL == 0) spawnDrop();
        }

        for (OrbDrop drop : drops) {
            // The hit flag makes each orb detonate exactly once; the last one, dropped at tick 79,
            // lands at tick 109.
            if (!drop.hit && tick >= drop.impactTick) {
                drop.hit = true;
                // Clears the shared hit record before each burst, so an earlier orb does not stop
                // a later one from damaging.
                clearHit();
                burst(drop.target.add(0.0, 0.58, 0.0), ORB_IMPACT_RADIUS, ORB_IMPACT_DAMAGE);
                impact(drop.target, 1.15f, false);
                fx(2, drop.target.add(0.0, 0.08, 0.0), drop.target.add(0.0, 4.4, 0.0), 1.85f, 18, 6000 + drop.serial);
            }
        }

        if (tick == FLIGHT_END + 2) boss.animate(2);
        if (tick >= FLIGHT_END + 4 && tick <= FLIGHT_END + 26) {
            boss.setNoGravity(true);
            commitToward(landing, 1.02, -0.34);
        }
        // At tick 110 gravity returns and velocity is damped to 55% horizontally and 30%
        // vertically.
        if (tick == FLIGHT_END + 28) {
            boss.setNoGravity(false);
            boss.setDeltaMovement(boss.getDeltaMovement().multiply(0.55, 0.30, 0.55));
            fx(4, boss.position().add(0.0, 0.3, 0.0), boss.position().add(0.0, 2.4, 0.0), 1.4f, 10, 9000);
        }
    }

    private void spawnDrop() {
        int serial = orbSerial++;
        // Even and odd serials alternate the orb spawn between the two sides of the trail.
        double side = (serial & 1) == 0 ? ORB_TRAIL_SIDE : -ORB_TRAIL_SIDE;
        Vec3 spawn = boss.position()
                .subtract(flightForward.scale(ORB_TRAIL_BACK))
                .add(flightSide.scale(side))
                .add(0.0, ORB_TRAIL_HEIGHT, 0.0);
        // The landing spot is fixed at drop time, so the orb strikes there 30 ticks later even if
        // the target has moved.
        Vec3 target = ground(predictedTarget(0.55));
        int impactTick = tick + DROP_IMPACT_DELAY;
        drops.add(new OrbDrop(serial, target, impactTick));
        fx(1, spawn, target.add(0.0, 0.12, 0.0), 0.92f, DROP_VFX_LIFE, 2000 + serial);
    }

    /**
     * Restores gravity even when the move ends before tick 110.
     */
    @Override
    public void finish() { boss.setNoGravity(false); super.finish(); }
    /**
     * Recovery starts at tick 116, six ticks after gravity returns.
     */
    @Override
    public boolean recovering() { return tick >= FLIGHT_END + 34; }

    /**
     * A pending orb impact: where it lands, the tick it lands on, and whether it has already
     * fired.
     */
    private static final class OrbDrop {
        private final int serial;
        private final Vec3 target;
        private final int impactTick;
        private boolean hit;
        private OrbDrop(int serial, Vec3 target, int impactTick) {
            this.serial = serial;
            this.target = target;
            this.impactTick = impactTick;
        }
    }
}
