/*
 * Repositions the boss. teleportReposition snaps it to a collision-free ground spot from
 * safeGround, and teleportAir places it exactly, stops navigation and turns gravity off. Both
 * teleports zero the velocity. The private helpers move it through collision instead.
 */
package com.github.prinevo.wrathofpaimon.paimon.combat;

import com.github.prinevo.wrathofpaimon.paimon.compat.AzazelCompat;
import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

public final class PaimonMobility
{
    private final PaimonEntity boss;
    public PaimonMobility(PaimonEntity boss) { this.boss = boss; }

    public Vec3 teleportReposition(Vec3 wanted, int seed)
    {
        Vec3 safe = PaimonHitboxes.safeGround(boss, wanted, seed);
        boss.setPos(safe.x, safe.y, safe.z);
        boss.setDeltaMovement(Vec3.ZERO);
        return safe;
    }

    public Vec3 teleportAir(Vec3 wanted)
    {
        boss.getNavigation().stop();
        boss.setPos(wanted.x, wanted.y, wanted.z);
        boss.setDeltaMovement(Vec3.ZERO);
        boss.setNoGravity(true);
        return wanted;
    }

    /**
     * wanted is a displacement, not a target. The result is the distance actually travelled after
     * collision. A burst also leaves a 10-tick SPECIAL trail from the old to the new position,
     * plus a sound and wings at the start.
     */
    private Vec3 groundMove(Vec3 wanted, boolean burst)
    {
        Vec3 old = boss.position();
        boss.move(MoverType.SELF, wanted);
        Vec3 moved = boss.position().subtract(old);
        if (burst)
        {
            boss.effects().add(MoveId.HEAVENBREAKER_RUSH, PaimonEffects.SPECIAL,
                    old, boss.position(), 0.38F, 10, boss.getRandom().nextInt());
            AzazelCompat.play(boss.server(), old, "dodge", SoundEvents.PHANTOM_FLAP,
                    0.82F, 1.15F);
            AzazelCompat.wings(boss.server(), old.add(0, 1.2, 0), 4);
        }
        return moved;
    }

    /**
     * Converts a target into a delta. Facing turns only for horizontal motion above about 0.003
     * blocks, so a near-zero delta does not snap the boss to flat's +z fallback.
     */
    private void moveTo(Vec3 wanted)
    {
        Vec3 delta = wanted.subtract(boss.position());
        boss.move(MoverType.SELF, delta);
        if (delta.horizontalDistanceSqr() > 1.0E-5)
            boss.face(PaimonHitboxes.flat(delta));
    }
}
