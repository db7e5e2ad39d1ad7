/*
 * Runs a timed attack centred on the arena. Twelve warning beams fire 8 ticks apart, and each
 * lands as a burst 7 ticks after its warning. Two ring damages follow at ticks 151 and 169. Six
 * points around the predicted target are marked at tick 184 and detonate at 196 together with a
 * central burst and push. verdictStart and verdictEnd carry each verdict's points from its warning
 * tick to its impact tick.
 */
package com.github.prinevo.wrathofpaimon.paimon.combat.moves;

import com.github.prinevo.wrathofpaimon.finish.WopAudio;
import com.github.prinevo.wrathofpaimon.paimon.combat.MoveId;
import com.github.prinevo.wrathofpaimon.paimon.combat.PaimonMove;
import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;

import net.minecraft.world.phys.Vec3;

public final class FinalSentenceHandler extends PaimonMove {
    /**
     * Warnings fall on ticks 46, 54, … 134, and impacts on ticks 53, 61, … 141.
     */
    private static final int VERDICTS = 12, FIRST_WARNING = 46, VERDICT_GAP = 8, IMPACT_DELAY = 7;

    private final Vec3[] verdictEnd = new Vec3[VERDICTS];
    private final Vec3[] verdictStart = new Vec3[VERDICTS];
    private Vec3 center = Vec3.ZERO;

    public FinalSentenceHandler(PaimonEntity boss) { super(boss, MoveId.FINAL_SENTENCE); }

    @Override protected void begin() {
        WopAudio.moveStart(boss, "FinalSentenceHandler");
        boss.getNavigation().stop();
        boss.setDeltaMovement(Vec3.ZERO);
        boss.animate(24);
        center = boss.arenaCenter();
        fx(4, center, center.add(0, 34, 0), 48, 236, 2000);
        castSound(0.46F);
    }

    @Override protected void update() {
        boss.getNavigation().stop();
        if (tick == 22 || tick == 34) castSound(tick == 22 ? 0.62F : 0.78F);

        for (int i = 0; i < VERDICTS; i++) {
            int warnTick = FIRST_WARNING + i * VERDICT_GAP;
            int impactTick = warnTick + IMPACT_DELAY;
            if (tick == warnTick) {
                // Lead grows in steps of 0.045 over groups of four, so predictions vary from 0.18
                // to 0.315.
                double lead = 0.18 + 0.045 * (i % 4);
                Vec3 target = ground(predictedTarget(lead));
                // Each verdict turns 137.5° from the one before, starting from a seed-based angle,
                // which scatters the offsets around the target.
                double angle = (Math.floorMod(seed, 360) + i * 137.5) * Math.PI / 180.0;
                // The first four verdicts land 1.2 from the predicted point and later ones 0.65,
                // with larger bursts for the later ones.
                double bias = i < 4 ? 1.2 : 0.65;
                target = ground(target.add(Math.cos(angle) * bias, 0, Math.sin(angle) * bias));
                verdictEnd[i] = target;
                verdictStart[i] = target.add(Math.cos(angle + 0.72) * (4 + i % 3), 30 + (i % 4) * 2.6, Math.sin(angle + 0.72) * (4 + i % 3));
                fx(3, verdictStart[i], verdictEnd[i], 1.85F + 0.08F * (i % 3), 10, 2100 + i);
            }
            // The null check skips an impact whose warning tick never set a position.
            if (tick == impactTick && verdictEnd[i] != null) {
                clearHit();
                burst(verdictEnd[i].add(0, 0.65, 0), i < 4 ? 2.6 : 3.15, i < 4 ? 10 : 11.5F);
                fx(2, verdictEnd[i], verdictEnd[i].add(0, 5, 0), i < 4 ? 3.4F : 4.1F, 13, 2200 + i);
            }
        }

        if (tick == 151) {
            clearHit();
            ringDamage(center, 10.5, 1.5, 12);
            fx(2, center, center.add(0, 20, 0), 15, 19, 2300);
            castSound(0.84F);
        }
        if (tick == 169) {
            clearHit();
            ringDamage(center, 19, 1.8, 13);
            fx(2, center, center.add(0, 26, 0), 25, 21, 2301);
            castSound(0.92F);
        }
        if (tick == 184) {
            Vec3 target = ground(predictedTarget(0.20));
            for (int i = 0; i < 6; i++) {
                // The angles match those used at tick 196, but the target is predicted again
                // there, so the detonation points can shift from where they were marked.
                double a = i * Math.PI / 3.0 + Math.floorMod(seed, 120) * Math.PI / 180.0;
                Vec3 p = ground(target.add(Math.cos(a) * 4.7, 0, Math.sin(a) * 4.7));
                fx(3, p.add(0, 25, 0), p, 1.55F, 14, 2400 + i);
            }
        }
        if (tick == 196) {
            Vec3 target = ground(predictedTarget(0.12));
            clearHit();
            for (int i = 0; i < 6; i++) {
                double a = i * Math.PI / 3.0 + Math.floorMod(seed, 120) * Math.PI / 180.0;
                Vec3 p = ground(target.add(Math.cos(a) * 4.7, 0, Math.sin(a) * 4.7));
                burst(p.add(0, 0.6, 0), 2.7, 9.5F);
                fx(2, p, p.add(0, 10, 0), 3.7F, 14, 2500 + i);
            }
            clearHit();
            burst(target.add(0, 0.8, 0), 6.2, 17);
            pushOut(target, 13, 1.05, 0.24);
            impact(target, 5.5F, false);
            fx(4, target, target.add(0, 34, 0), 32, 28, 2600);
            castSound(1.0F);
        }
        if (tick == 216) boss.animate(25);
    }

    /**
     * Reports recovery from tick 222.
     */
    @Override public boolean recovering() { return tick >= 222; }
}
