/*
 * A hostile flying mob with no gravity, flying movement and flying navigation. It has two movement
 * goals: it lunges while it has a target and drifts between nearby air blocks while it has none.
 * The lunge countdown is stored in synced entity data, which the GeckoLib animation controller
 * reads to pick the lunge or flight animation. Melee damage goes through CursedBookCombat.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy.book;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/** A flying tome that drifts between nearby air blocks when idle and lunges at its target. */
public final class CursedBookEntity extends PathfinderMob implements Enemy, GeoEntity {
    /**
     * Holds the ticks left in the current lunge, 0 when idle. LungeGoal writes it and the
     * animation controller reads it.
     */
    private static final EntityDataAccessor<Integer> ATTACK = SynchedEntityData.defineId(CursedBookEntity.class,
            EntityDataSerializers.INT);
    private static final RawAnimation FLIGHT = RawAnimation.begin().thenLoop("flight");
    private static final RawAnimation LUNGE = RawAnimation.begin().thenPlay("attack");
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public CursedBookEntity(EntityType<? extends CursedBookEntity> type, Level level) {
        super(type, level);
        // Turn limit 20; the true flag keeps the book hovering instead of falling when it has no
        // move order.
        this.moveControl = new FlyingMoveControl(this, 20, true);
        this.setNoGravity(true);
        this.xpReward = 0;
    }

    /**
     * 10 health. Attack damage 2 is what CursedBookCombat.attack deals. Follow range 20 limits how
     * far targets are tracked.
     */
    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 10.0D)
                .add(Attributes.ATTACK_DAMAGE, 2.0D).add(Attributes.MOVEMENT_SPEED, 0.22D)
                .add(Attributes.FLYING_SPEED, 0.32D).add(Attributes.FOLLOW_RANGE, 20.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ATTACK, 0);
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        // Paths may pass through open doors but cannot open closed ones, and floating in water is
        // turned off.
        FlyingPathNavigation navigation = new FlyingPathNavigation(this, level);
        navigation.setCanOpenDoors(false);
        navigation.setCanPassDoors(true);
        navigation.setCanFloat(false);
        return navigation;
    }

    @Override
    protected void registerGoals() {
        // Both goals claim MOVE, so the priority 1 lunge takes over from hovering; HoverGoal also
        // refuses to run while a target is set.
        this.goalSelector.addGoal(1, new LungeGoal());
        this.goalSelector.addGoal(2, new HoverGoal());
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        // A mob that hurts the book takes priority; otherwise the nearest player is targeted, and
        // the true flag makes this require line of sight.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }
    @Override protected boolean shouldDespawnInPeaceful() { return true; }
    @Override public boolean checkSpawnRules(LevelAccessor level, MobSpawnType reason) {
        return level.getDifficulty() != Difficulty.PEACEFUL;
    }
    /**
     * Gravity is off, so falls never deal damage.
     */
    @Override public boolean causeFallDamage(float distance, float multiplier, DamageSource source) { return false; }
    @Override protected net.minecraft.sounds.SoundEvent getHurtSound(DamageSource source) { return net.minecraft.sounds.SoundEvents.BOOK_PAGE_TURN; }
    @Override protected net.minecraft.sounds.SoundEvent getDeathSound() { return net.minecraft.sounds.SoundEvents.BOOK_PAGE_TURN; }
    @Override public boolean doHurtTarget(Entity target) { return CursedBookCombat.attack(this, target); }

    private final class HoverGoal extends Goal {
        /**
         * Counts down every tick; at 0 or below, a new destination is picked and the wait resets
         * to 20 to 59 ticks. It starts at 0, so the first tick picks at once.
         */
        private int wait;
        HoverGoal() { this.setFlags(EnumSet.of(Flag.MOVE)); }
        @Override public boolean canUse() { return CursedBookEntity.this.getTarget() == null; }
        @Override public boolean requiresUpdateEveryTick() { return true; }
        @Override public void stop() { CursedBookEntity.this.navigation.stop(); }
        @Override public void tick() {
            if (--this.wait > 0) return;
            this.wait = 20 + CursedBookEntity.this.random.nextInt(40);
            // Tries up to 8 random offsets within 4 blocks horizontally and 3 vertically. The
            // first loaded air block that the navigator accepts is used; when none is accepted,
            // the book idles until the next wait runs out.
            for (int i = 0; i < 8; i++) {
                BlockPos to = CursedBookEntity.this.blockPosition().offset(
                        CursedBookEntity.this.random.nextInt(9) - 4,
                        CursedBookEntity.this.random.nextInt(7) - 3,
                        CursedBookEntity.this.random.nextInt(9) - 4);
                if (CursedBookEntity.this.level().hasChunkAt(to)
                        && CursedBookEntity.this.level().getBlockState(to).isAir()
                        && CursedBookEntity.this.navigation.moveTo(to.getX() + 0.5D, to.getY() + 0.25D, to.getZ() + 0.5D, 0.65D)) {
                    return;
                }
            }
        }
    }

    private final class LungeGoal extends Goal {
        /**
         * Ticks until another lunge may start; it counts down only while no lunge is running.
         */
        private int cooldown;
        private int remaining;
        private boolean hit;
        /**
         * Set once at frame 4 and kept for the rest of the dash.
         */
        private Vec3 direction = Vec3.ZERO;

        LungeGoal() { this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
        @Override public boolean canUse() {
            LivingEntity target = CursedBookEntity.this.getTarget();
            // Creative and spectator players are never lunged at.
            return target != null && target.isAlive() && !(target instanceof Player player
                    && (player.isCreative() || player.isSpectator()));
        }
        @Override public boolean requiresUpdateEveryTick() { return true; }
        /**
         * Clearing ATTACK returns the animation to flight; the cooldown is kept, so a restarted
         * goal still waits.
         */
        @Override public void stop() { this.remaining = 0; CursedBookEntity.this.entityData.set(ATTACK, 0);
            CursedBookEntity.this.navigation.stop(); }
        @Override public void tick() {
            LivingEntity target = CursedBookEntity.this.getTarget();
            if (target == null) return;
            CursedBookEntity.this.getLookControl().setLookAt(target, 30F, 30F);
            if (this.remaining > 0) {
                // A lunge lasts 16 ticks, so frame runs from 0 to 15. Frames 0 to 3 slow the book
                // down; at frame 4 it locks the direction to the target's centre. Frames 4 to 9
                // dash at 0.7 blocks per tick, and frames 10 to 15 slow it again by 0.55 per tick.
                int frame = 16 - this.remaining;
                if (frame == 4) this.direction = target.getBoundingBox().getCenter()
                        .subtract(CursedBookEntity.this.getBoundingBox().getCenter()).normalize();
                if (frame >= 4 && frame < 10) {
                    CursedBookEntity.this.setDeltaMovement(this.direction.scale(0.7D));
                    // The hit flag allows only one damage per lunge. It needs the book's box,
                    // grown by 0.35, to touch the target and a clear line of sight.
                    if (!this.hit && CursedBookEntity.this.getBoundingBox().inflate(0.35D)
                            .intersects(target.getBoundingBox()) && CursedBookEntity.this.hasLineOfSight(target)) {
                        this.hit = true;
                        CursedBookEntity.this.doHurtTarget(target);
                    }
                } else CursedBookEntity.this.setDeltaMovement(CursedBookEntity.this.getDeltaMovement().scale(0.55D));
                CursedBookEntity.this.entityData.set(ATTACK, --this.remaining);
                // When the last frame ends, the next lunge is blocked for 24 ticks.
                if (this.remaining == 0) this.cooldown = 24;
                return;
            }
            if (this.cooldown > 0) this.cooldown--;
            // The squared distance 16 means within 4 blocks. Out of range or out of sight, the
            // book chases a point at 55% of the target's height.
            if (this.cooldown == 0 && CursedBookEntity.this.distanceToSqr(target) < 16.0D
                    && CursedBookEntity.this.hasLineOfSight(target)) {
                CursedBookEntity.this.navigation.stop();
                // The book stops fully so the wind-up frames start from rest.
                CursedBookEntity.this.setSpeed(0); CursedBookEntity.this.setDeltaMovement(Vec3.ZERO);
                this.remaining = 16; this.hit = false;
                CursedBookEntity.this.entityData.set(ATTACK, this.remaining);
                CursedBookEntity.this.playSound(net.minecraft.sounds.SoundEvents.BOOK_PAGE_TURN, 0.8F, 0.7F);
            } else CursedBookEntity.this.navigation.moveTo(target.getX(),
                    target.getY() + target.getBbHeight() * 0.55D, target.getZ(), 1.0D);
        }
    }

    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Plays LUNGE while a lunge is in progress and loops FLIGHT otherwise, with a 1-tick
        // transition.
        controllers.add(new AnimationController<>(this, "flight", 1,
                state -> state.setAndContinue(this.entityData.get(ATTACK) > 0 ? LUNGE : FLIGHT)));
    }
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return this.cache; }
}
