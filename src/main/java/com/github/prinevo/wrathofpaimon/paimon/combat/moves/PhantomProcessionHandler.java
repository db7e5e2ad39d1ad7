/*
 * Three line strikes, each telegraphed before it hits. At ticks 6, 43 and 80 the boss places a
 * 36-block segment on the ground through a point 4 units ahead of the target's predicted path, and
 * turns to face along it. Each segment is struck 26 ticks after it is shown, at ticks 32, 69 and
 * 106.
 */
package com.github.prinevo.wrathofpaimon.paimon.combat.moves;

import com.github.prinevo.wrathofpaimon.paimon.combat.MoveId;
import com.github.prinevo.wrathofpaimon.paimon.combat.PaimonHitboxes;
import com.github.prinevo.wrathofpaimon.paimon.combat.PaimonMove;
import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;

import net.minecraft.world.phys.Vec3;

public final class PhantomProcessionHandler extends PaimonMove {
    /**
     * These stay null until tick 6, and each strike reuses the segment from the telegraph just
     * before it.
     */
    private Vec3 start;
    private Vec3 end;

    public PhantomProcessionHandler(PaimonEntity boss) { super(boss, MoveId.PHANTOM_PROCESSION); }

    @Override protected void begin() { boss.animate(23); castSound(0.75F); }

    @Override protected void update() {
        if (tick == 6 || tick == 43 || tick == 80) {
            Vec3 at = ground(predictedTarget(4.0));
            // The axis runs from the boss to the chosen point, rotated 0, then 90°, then 45°, so
            // the three lines cross at different angles.
            Vec3 axis = PaimonHitboxes.rotate(PaimonHitboxes.flat(at.subtract(boss.position())), tick == 43 ? Math.PI / 2 : tick == 80 ? Math.PI / 4 : 0.0);
            start = at.subtract(axis.scale(18.0)).add(0.0, 1.0, 0.0);
            end = at.add(axis.scale(18.0)).add(0.0, 1.0, 0.0);
            boss.effects().add(id, 0, start, end, 1.35F, 26, 9600);
            boss.face(axis);
        }
        if (tick == 32 || tick == 69 || tick == 106) {
            boss.animate(19);
            boss.effects().add(id, 1, start, end, 1.35F, 12, 9601);
            // Runs before each strike, so that strike's capsule sweep starts with a fresh hit
            // record.
            clearHit();
            capsule(start, end, 1.35, 9.0F);
            swipeSound();
        }
    }
}
