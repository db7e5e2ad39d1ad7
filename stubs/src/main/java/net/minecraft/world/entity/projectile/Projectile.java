// Stand-in for the game's projectile: an owner, a shot direction, and hits on entities and blocks.
package net.minecraft.world.entity.projectile;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {
    private UUID ownerUUID;
    private Entity cachedOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(Entity owner) {
        cachedOwner = owner;
        ownerUUID = owner == null ? null : owner.getUUID();
    }

    public Entity getOwner() {
        if (cachedOwner == null && ownerUUID != null) {
            cachedOwner = level().getEntity(ownerUUID);
        }
        return cachedOwner;
    }

    /** Sets the motion along (x, y, z) at the given speed, spread by the inaccuracy. */
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        // Each axis's spread is uniform here, whereas the game draws each offset from a triangular
        // distribution.
        Vec3 direction = new Vec3(x, y, z).normalize().add(
            random.nextDouble() * 0.0172275 * inaccuracy - 0.0086, random.nextDouble() * 0.0172275 * inaccuracy - 0.0086,
            random.nextDouble() * 0.0172275 * inaccuracy - 0.0086).scale(velocity);
        setDeltaMovement(direction);
        double horizontal = direction.horizontalDistance();
        setYRot((float) (Math.atan2(direction.x, direction.z) * 180.0 / Math.PI));
        setXRot((float) (Math.atan2(direction.y, horizontal) * 180.0 / Math.PI));
    }

    protected boolean canHitEntity(Entity entity) {
        return !entity.isSpectator() && entity.isAlive() && entity != getOwner();
    }

    protected void onHit(HitResult result) {
        if (result instanceof EntityHitResult entityHit) {
            onHitEntity(entityHit);
        } else if (result instanceof BlockHitResult blockHit) {
            onHitBlock(blockHit);
        }
    }

    protected void onHitEntity(EntityHitResult result) {
    }

    /**
     * Empty in this stub, while the game's version passes the hit on to the struck block's state.
     */
    protected void onHitBlock(BlockHitResult result) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (ownerUUID != null) {
            tag.putUUID("Owner", ownerUUID);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.hasUUID("Owner")) {
            ownerUUID = tag.getUUID("Owner");
        }
    }
}
