/*
 * Implements the projectile a moth familiar fires: a gravity-free orb that lives for at most 70
 * ticks and poisons the living target it hits. A synced, saved mini-shot flag sets the damage and
 * poison length on the server and thins the particle trail on the client. Hits are only resolved
 * on the server. The orb must have a moth owner with a binding, and that binding must resolve to a
 * single holder who is not allied to the target. Otherwise the orb is discarded without dealing
 * damage.
 */
package com.github.prinevo.wrathofpaimon.paimon.familiar;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class FamiliarPoisonOrbEntity extends ThrowableProjectile implements GeoEntity {
    /**
     * Synced entity data, so clients know whether this orb is a mini shot and can choose its
     * trail.
     */
    private static final EntityDataAccessor<Boolean> MINI_SHOT =
            SynchedEntityData.defineId(FamiliarPoisonOrbEntity.class, EntityDataSerializers.BOOLEAN);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public FamiliarPoisonOrbEntity(EntityType<? extends ThrowableProjectile> type, Level level) {
        super(type, level);
        // Called in the constructor so the orb flies straight from its first tick.
        setNoGravity(true);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { builder.define(MINI_SHOT, false); }
    public boolean miniShot() { return entityData.get(MINI_SHOT); }
    public void setMiniShot(boolean value) { entityData.set(MINI_SHOT, value); }
    @Override protected double getDefaultGravity() { return 0.0D; }

    @Override
    public void tick() {
        super.tick();
        // Gravity is turned off again every tick, so anything that re-enables it is overridden on
        // the next update.
        setNoGravity(true);
        // The orb is discarded on tick 71, so it lasts 70 ticks at most, which is 3.5 seconds at
        // 20 ticks per second.
        if (tickCount > 70) {
            discard();
            return;
        }
        // Witch particles appear on every even tick on the client. Full-size orbs also add dragon
        // breath on ticks divisible by 4, which is every other particle tick.
        if (level().isClientSide && (tickCount & 1) == 0) {
            level().addParticle(ParticleTypes.WITCH, getX(), getY(), getZ(), 0D, 0D, 0D);
            if (!miniShot() && tickCount % 4 == 0) {
                level().addParticle(ParticleTypes.DRAGON_BREATH, getX(), getY(), getZ(), 0D, 0D, 0D);
            }
        }
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // Only living entities that are alive can be hit, and players, castle wizards and moth
        // familiars are excluded. That means the orb passes through its own moth and through every
        // player, friend or foe.
        return super.canHitEntity(entity) && entity instanceof LivingEntity living && living.isAlive()
                && !(entity instanceof Player)
                && !(entity instanceof CastleWizardEntity)
                && !(entity instanceof MothFamiliarEntity);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        super.onHitEntity(result);
        // The client returns early, because damage and effects are applied only by the server.
        if (level().isClientSide || !(result.getEntity() instanceof LivingEntity target)) {
            return;
        }
        // The orb is discarded without harm when the owner is not a moth or the moth has no
        // binding, for example after the owner is gone.
        if (!(getOwner() instanceof MothFamiliarEntity moth) || moth.binding() == null) {
            discard();
            return;
        }
        FamiliarManager.Holder holder = FamiliarManager.uniqueHolder(level().getServer(), moth.binding());
        // When no unique holder is found, or the holder is allied to the target, the orb is
        // discarded without damage.
        if (holder == null || holder.player().isAlliedTo(target)) {
            discard();
            return;
        }
        // A mini shot deals 3 damage and 40 ticks of poison, which is 2 seconds. A full orb deals
        // 5 damage and 80 ticks, which is 4 seconds. The amplifier is 0 in both cases.
        float damage = (float) (miniShot() ? 3.0D : 5.0D);
        int poisonTicks = miniShot() ? 40 : 80;
        // Poison is applied only when the hurt call succeeds, so a blocked or ignored hit adds no
        // effect. The moth is credited as the source of both the damage and the effect.
        if (target.hurt(level().damageSources().mobProjectile(this, moth), damage)) {
            target.addEffect(new MobEffectInstance(MobEffects.POISON, poisonTicks, 0, false, true, true), moth);
        }
        discard();
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        // Any hit that is not a MISS, on a block or an entity, discards the orb on the server.
        if (level().isClientSide || result.getType() == HitResult.Type.MISS) return;
        discard();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // The mini-shot flag is saved under "MiniShot" and read back on load, so a reloaded orb
        // keeps its damage tier.
        tag.putBoolean("MiniShot", miniShot());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setMiniShot(tag.getBoolean("MiniShot"));
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A single controller that always returns CONTINUE and never sets an animation itself.
        controllers.add(new AnimationController<>(this, "controller", 0, state -> PlayState.CONTINUE));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
