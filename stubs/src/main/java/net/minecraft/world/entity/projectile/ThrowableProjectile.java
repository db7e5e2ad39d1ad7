// Stand-in for the game's thrown projectile: flies by its motion, slowed by air, and hits the first thing in its way.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class ThrowableProjectile extends Projectile {
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    protected double getDefaultGravity() {
        return 0.03;
    }

    @Override
    public void tick() {
        super.tick();
        Vec3 from = position();
        Vec3 motion = getDeltaMovement();
        Vec3 to = from.add(motion);
        HitResult hit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.getType() != HitResult.Type.MISS) {
            to = hit.getLocation();
        }
        Entity hitEntity = null;
        double best = Double.MAX_VALUE;
        for (Entity entity : level().getEntities(this, getBoundingBox().expandTowards(motion).inflate(1.0), this::canHitEntity)) {
            var clip = entity.getBoundingBox().inflate(0.3).clip(from, to);
            if (clip.isPresent() && from.distanceToSqr(clip.get()) < best) {
                best = from.distanceToSqr(clip.get());
                hitEntity = entity;
            }
        }
        if (hitEntity != null) {
            // The hit location is the entity's position, not where the path meets its box as in
            // the game.
            hit = new EntityHitResult(hitEntity, hitEntity.position());
        }
        if (hit.getType() != HitResult.Type.MISS && !level().isClientSide()) {
            onHit(hit);
        }
        if (isRemoved()) {
            return;
        }
        setPos(from.add(motion));
        // Drag stays 0.99 in water too, where the game slows thrown projectiles by 0.8.
        setDeltaMovement(motion.scale(0.99).subtract(0, getGravity(), 0));
    }
}
