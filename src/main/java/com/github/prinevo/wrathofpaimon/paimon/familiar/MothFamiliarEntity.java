/*
 * A flying, non-despawning companion tied through its binding UUID to a signet held by a player.
 * On each server tick, FamiliarManager looks up the holder, and the moth discards itself if it has
 * no binding, the signet is not summoned, the holder is in another level, or a mini's lifetime
 * runs out. When no one rides it, it picks a target and circles it firing poison orbs, or
 * otherwise follows the owner. Every 20 ticks the main moth runs the signet's mode, which heals
 * the owner or spawns minis and pays in souls. One player may ride the main moth: travel steers it
 * from rider input, while receiveRideInput, riderFireOrb and setRiderBeam take aim and fire
 * commands that serverRiderTick then applies.
 */
package com.github.prinevo.wrathofpaimon.paimon.familiar;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class MothFamiliarEntity extends FlyingMob implements GeoEntity {

    /**
     * Pitch limit in degrees, applied to rider aim, the moth's own pitch and the seat math, so
     * directions never reach straight up or down.
     */
    public static final float MAX_RIDE_PITCH = 84.0F;
    /**
     * Used two ways: in positionRider as a height in blocks above the seat, and in muzzle as a
     * fraction of the moth's collision height.
     */
    public static final double RIDER_PIVOT_Y = 0.62D;
    /** Seat height as a fraction of the moth's collision height. */
    public static final double RIDER_SEAT_HEIGHT_FACTOR = 0.4D;
    /**
     * Length of one fly loop; the two bob phases in flightBodyBob, 0.1667 s up and 0.2083 s down,
     * add up to it.
     */
    private static final double FLIGHT_ANIM_SECONDS = 0.375D;
    /**
     * Synced so the client's animation choice and passenger rules see the same mini flag as the
     * server.
     */
    private static final EntityDataAccessor<Boolean> MINI = SynchedEntityData.defineId(MothFamiliarEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Remaining ticks of the special animation; the server counts it down by one per tick and
     * zeroes it while the main moth is ridden.
     */
    private static final EntityDataAccessor<Integer> SPECIAL = SynchedEntityData.defineId(MothFamiliarEntity.class, EntityDataSerializers.INT);
    /**
     * Synced on/off state of the rider beam; it is never saved and is forced off on load.
     */
    private static final EntityDataAccessor<Boolean> RIDER_BEAM = SynchedEntityData.defineId(MothFamiliarEntity.class, EntityDataSerializers.BOOLEAN);
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Key passed to FamiliarManager; while it is null, the server discards the moth on its next
     * tick.
     */
    private UUID binding;
    /**
     * Ticks a mini has left; decremented before the check, so a life of 500 gives 500 ticks and a
     * life of 0 ends on the first tick.
     */
    private int miniLife;
    private int attackDelay;
    private int riderOrbCooldown;
    private int beamRecovery;
    /**
     * Starts far in the past so aim counts as stale (older than 5 ticks) until the first network
     * input arrives.
     */
    private int lastRideInputTick = -1000;
    /**
     * Rider aim used for orbs and the beam; it comes from network input, or from the rider's own
     * rotation once input is stale.
     */
    private float rideYaw;
    private float ridePitch;
    /**
     * Tick at which the current ride began, or -1 while not ridden; it anchors the flight bob
     * phase.
     */
    private int rideAnimationStartTick = -1;

    public MothFamiliarEntity(EntityType<? extends FlyingMob> type, Level level) {
        super(type, level);
        // Flying move control with an 18-degree turn limit that hovers in place instead of sinking
        // when it has no goal.
        this.moveControl = new FlyingMoveControl(this, 18, true);
        this.navigation = new FlyingPathNavigation(this, level);
        // Zero malus for fire cells lets paths run through fire instead of around it.
        setPathfindingMalus(PathType.DANGER_FIRE, 0.0F);
        setPathfindingMalus(PathType.DAMAGE_FIRE, 0.0F);
        setNoGravity(true);
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Max health here matches the non-mini value that setMini applies.
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 50.0)
                .add(Attributes.FLYING_SPEED, 0.46)
                .add(Attributes.MOVEMENT_SPEED, 0.30)
                .add(Attributes.ATTACK_DAMAGE, 0.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.25)
                .add(Attributes.FOLLOW_RANGE, 48.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(MINI, false);
        builder.define(SPECIAL, 0);
        builder.define(RIDER_BEAM, false);
    }

    public UUID binding() {
        return binding;
    }

    public void setBinding(UUID binding) {
        this.binding = binding;
    }

    public boolean isMini() {
        return entityData.get(MINI);
    }

    public boolean riderBeamActive() {
        return entityData.get(RIDER_BEAM);
    }

    /**
     * Also resizes max health to 20 for minis and 50 otherwise, clamping current health to it;
     * zero or negative health is reset to the full value. Example: a main moth at 35 health made
     * mini drops to 20.
     */
    public void setMini(boolean mini, int life) {
        entityData.set(MINI, mini);
        miniLife = life;
        double max = mini ? 20.0 : 50.0;
        if (getAttribute(Attributes.MAX_HEALTH) != null) getAttribute(Attributes.MAX_HEALTH).setBaseValue(max);
        if (getHealth() <= 0.0F || getHealth() > max) setHealth((float) max);
    }

    /**
     * Keeps the larger of the remaining and requested durations, so a short trigger never cuts a
     * longer one; ignored while ridden.
     */
    public void triggerSpecial(int ticks) {
        if (isVehicle()) return;
        entityData.set(SPECIAL, Math.max(entityData.get(SPECIAL), ticks));
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public boolean requiresCustomPersistence() {
        return true;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void doPush(Entity entity) {
    }

    @Override
    public boolean shouldRiderSit() {
        return true;
    }

    @Override
    public boolean shouldRiderFaceForward(Player player) {
        return true;
    }

    /**
     * Minis never carry passengers; only the main moth takes a single Player rider.
     */
    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // Minis never carry passengers; only the main moth takes a single Player rider.
        return !isMini() && getPassengers().isEmpty() && passenger instanceof Player;
    }

    /**
     * A null result makes travel fall back to normal AI movement.
     */
    @Override
    public net.minecraft.world.entity.LivingEntity getControllingPassenger() {
        Entity first = getFirstPassenger();
        return !isMini() && first instanceof Player player ? player : null;
    }

    /**
     * Puts the seat along the moth's tilted up axis, lifted by 40% of its height plus the bob and
     * set 0.1 back. The rider's eye is placed RIDER_PIVOT_Y straight above the seat, then tilted
     * along up by the remaining eye height, and the passenger's feet go one eye height below that
     * point. In level flight up is (0,1,0), so the eye ends exactly one eye height above the seat
     * and the feet land on it.
     */
    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction move) {
        if (!hasPassenger(passenger)) return;
        float pitch = Mth.clamp(getXRot(), -MAX_RIDE_PITCH, MAX_RIDE_PITCH);
        float yaw = getYRot();
        Vec3 forward = aircraftForward(pitch, yaw);
        Vec3 up = aircraftUp(pitch, yaw, forward);
        double bob = flightBodyBob(0.0F);
        Vec3 visualSeat = position()
                .add(up.scale(getBbHeight() * RIDER_SEAT_HEIGHT_FACTOR + bob))
                .add(forward.scale(-0.1D));
        double eye = passenger instanceof net.minecraft.world.entity.LivingEntity living
                ? living.getEyeHeight()
                : passenger.getBbHeight() * 0.85D;
        Vec3 renderedEye = visualSeat
                .add(0.0D, RIDER_PIVOT_Y, 0.0D)
                .add(up.scale(Math.max(0.0D, eye - RIDER_PIVOT_Y)));
        Vec3 cameraBase = renderedEye.add(0.0D, -eye, 0.0D);
        move.accept(passenger, cameraBase.x, cameraBase.y, cameraBase.z);
        if (passenger instanceof net.minecraft.world.entity.LivingEntity living) {
            living.setYBodyRot(yaw);
            living.setYHeadRot(yaw);
        }
    }

    /**
     * Same seat formula as positionRider, but pitch, yaw and position are interpolated by
     * partialTick for smooth rendering between ticks.
     */
    public Vec3 riderVisualSeat(float partialTick) {
        float pitch = Mth.clamp(Mth.lerp(partialTick, this.xRotO, this.getXRot()), -MAX_RIDE_PITCH, MAX_RIDE_PITCH);
        float yaw = Mth.rotLerp(partialTick, this.yRotO, this.getYRot());
        Vec3 forward = aircraftForward(pitch, yaw);
        Vec3 up = aircraftUp(pitch, yaw, forward);
        Vec3 base = new Vec3(
                Mth.lerp(partialTick, this.xo, this.getX()),
                Mth.lerp(partialTick, this.yo, this.getY()),
                Mth.lerp(partialTick, this.zo, this.getZ()));
        return base
                .add(up.scale(getBbHeight() * RIDER_SEAT_HEIGHT_FACTOR + flightBodyBob(partialTick)))
                .add(forward.scale(-0.1D));
    }

    /**
     * Vertical body offset in blocks that matches the fly animation, and only while ridden. In the
     * first 0.1667 s it eases up to 3 model pixels, then eases back down over 0.2083 s; dividing
     * by 16 converts pixels to blocks, so the peak is 0.1875. Example: at 0.0833 s, q = 0.5 and
     * sin(pi/4) ≈ 0.707, which gives about 0.133 blocks.
     */
    public double flightBodyBob(float partialTick) {
        if (!isVehicle()) return 0.0D;
        double seconds = flightAnimationSeconds(partialTick);
        double modelY;
        if (seconds <= 0.1667D) {
            double q = seconds / 0.1667D;
            modelY = 3.0D * easeOutSine(q);
        } else {
            double q = (seconds - 0.1667D) / 0.2083D;
            modelY = 3.0D * (1.0D - easeOutSine(q));
        }
        return modelY / 16.0D;
    }

    /**
     * Seconds since the ride began, wrapped into one loop. Example: 10 ticks after mounting, 0.5 s
     * wraps to 0.125 s. With no start tick, only partialTick counts.
     */
    private double flightAnimationSeconds(float partialTick) {
        int start = rideAnimationStartTick >= 0 ? rideAnimationStartTick : tickCount;
        double elapsed = Math.max(0.0D, (double) tickCount - start + partialTick) / 20.0D;
        return elapsed % FLIGHT_ANIM_SECONDS;
    }

    private static double easeOutSine(double q) {
        q = Mth.clamp(q, 0.0D, 1.0D);
        return Math.sin(q * Math.PI * 0.5D);
    }

    /**
     * If the direction is degenerate, it falls back to the level heading for the same yaw.
     */
    private static Vec3 aircraftForward(float pitch, float yaw) {
        Vec3 value = Vec3.directionFromRotation(pitch, yaw);
        return value.lengthSqr() < 1.0e-8 ? Vec3.directionFromRotation(0.0F, yaw) : value.normalize();
    }

    /**
     * Right is the horizontal perpendicular of the level heading, and up is forward crossed with
     * right. At yaw 0 and pitch 0: forward (0,0,1) and right (1,0,0) give up (0,1,0). If the cross
     * product vanishes, world up is returned.
     */
    private static Vec3 aircraftUp(float pitch, float yaw, Vec3 forward) {
        Vec3 flatForward = Vec3.directionFromRotation(0.0F, yaw).normalize();
        Vec3 right = new Vec3(flatForward.z, 0.0D, -flatForward.x).normalize();
        Vec3 up = forward.cross(right);
        return up.lengthSqr() < 1.0e-8 ? new Vec3(0.0D, 1.0D, 0.0D) : up.normalize();
    }

    /**
     * While a player rides the main moth, the rider's look and movement keys replace AI movement.
     * Forward input follows the full look direction, so looking up climbs. Strafe is scaled by
     * 0.72 and backward input by 0.48, and the combined input is capped at length 1. Velocity
     * moves 42% of the way toward 0.72 blocks per tick on each tick; without input it decays by
     * 0.72 per tick and snaps to zero when tiny. Example: from rest, full forward gives 0.302
     * blocks in the first tick.
     */
    @Override
    public void travel(Vec3 aiInput) {
        net.minecraft.world.entity.LivingEntity controller = getControllingPassenger();
        if (!isMini() && isAlive() && controller instanceof Player rider) {
            alignToRider(rider);
            if (isControlledByLocalInstance()) {
                float forwardInput = rider.zza;
                float strafeInput = rider.xxa * 0.72F;
                if (forwardInput < 0.0F) forwardInput *= 0.48F;
                Vec3 look = Vec3.directionFromRotation(
                        Mth.clamp(rider.getXRot(), -MAX_RIDE_PITCH, MAX_RIDE_PITCH),
                        rider.getYRot()).normalize();
                Vec3 flatForward = Vec3.directionFromRotation(0.0F, rider.getYRot());
                Vec3 right = new Vec3(flatForward.z, 0.0, -flatForward.x).normalize();
                Vec3 wanted = look.scale(forwardInput).add(right.scale(strafeInput));
                if (wanted.lengthSqr() > 1.0D) wanted = wanted.normalize();
                double speed = 0.72D;
                Vec3 current = getDeltaMovement();
                Vec3 next;
                if (wanted.lengthSqr() > 1.0e-5) {
                    Vec3 targetVelocity = wanted.scale(speed);
                    next = current.lerp(targetVelocity, 0.42D);
                } else {
                    next = current.scale(0.72D);
                    if (next.lengthSqr() < 1.0e-5) next = Vec3.ZERO;
                }
                setDeltaMovement(next);
                move(MoverType.SELF, next);
                // After moving, the stored velocity is reduced to 94%, and that is where the next
                // tick's lerp starts.
                setDeltaMovement(next.scale(0.94D));
                hasImpulse = true;
                fallDistance = 0.0F;
                calculateEntityAnimation(false);
            } else {
                // On the side that does not control movement, velocity is zeroed so it does not
                // guess motion on its own.
                setDeltaMovement(Vec3.ZERO);
            }
            return;
        }
        super.travel(aiInput);
    }

    /**
     * Copies the rider's yaw and clamped pitch onto the moth, and positionRider and the renderer
     * then tilt the seat from them.
     */
    private void alignToRider(Player rider) {
        float yaw = rider.getYRot();
        float pitch = Mth.clamp(rider.getXRot(), -MAX_RIDE_PITCH, MAX_RIDE_PITCH);
        setYRot(yaw);
        setYBodyRot(yaw);
        setYHeadRot(yaw);
        setXRot(pitch);
        fallDistance = 0.0F;
    }

    /**
     * Check used by every network rider command: the main moth, bound, alive, with this player
     * seated as controller.
     */
    public boolean isControlledBy(ServerPlayer player) {
        return !isMini()
                && player != null
                && player.getVehicle() == this
                && getControllingPassenger() == player
                && binding != null
                && isAlive();
    }

    /**
     * Stores the aim with its arrival tick; the aim is trusted for 5 ticks after that before
     * falling back to the rider's rotation.
     */
    public void receiveRideInput(ServerPlayer rider, FamiliarNetwork.RideInput input) {
        if (!isControlledBy(rider)) return;
        rideYaw = input.yaw();
        ridePitch = Mth.clamp(input.pitch(), -MAX_RIDE_PITCH, MAX_RIDE_PITCH);
        lastRideInputTick = tickCount;
    }

    @Override
    public void tick() {
        // Mount tracking below runs on both sides, so the client's bob phase starts with the ride
        // too.
        super.tick();
        setNoGravity(true);
        boolean mounted = !isMini() && isVehicle();
        if (mounted && rideAnimationStartTick < 0) {
            rideAnimationStartTick = tickCount;
        } else if (!mounted) {
            rideAnimationStartTick = -1;
        }
        // Ridden moths cannot play the special animation, so the server clears any pending
        // countdown.
        if (!level().isClientSide && mounted && entityData.get(SPECIAL) > 0) {
            entityData.set(SPECIAL, 0);
        }
        if (level().isClientSide) return;
        if (binding == null) {
            discard();
            return;
        }
        FamiliarManager.Holder holder = FamiliarManager.uniqueHolder(level().getServer(), binding);
        if (holder == null || !FamiliarSignetItem.summoned(holder.stack())) {
            stopBeamFx();
            discard();
            return;
        }
        ServerPlayer player = holder.player();
        if (player.level() != level()) {
            stopBeamFx();
            discard();
            return;
        }
        // The lifetime check runs before the countdowns, so an expired mini stops here.
        if (isMini() && --miniLife <= 0) {
            discard();
            return;
        }
        if (entityData.get(SPECIAL) > 0) entityData.set(SPECIAL, entityData.get(SPECIAL) - 1);
        if (attackDelay > 0) attackDelay--;
        if (riderOrbCooldown > 0) riderOrbCooldown--;
        if (beamRecovery > 0) beamRecovery--;
        // A valid rider skips targeting, following and the AI mode call; serverRiderTick handles
        // those while ridden.
        if (!isMini()
                && getControllingPassenger() instanceof ServerPlayer rider
                && isControlledBy(rider)) {
            serverRiderTick(rider, holder.stack());
            return;
        }
        // A beam left on by a rider who is no longer in control is shut off here.
        if (riderBeamActive()) stopBeamFx();
        net.minecraft.world.entity.LivingEntity target = chooseTarget(player);
        if (target != null) rangedCombat(player, target);
        else follow(player);
        // Modes run once per 20 ticks for the main moth only, so minis never heal the owner or
        // spawn more minis.
        if (!isMini() && tickCount % 20 == 0) runMode(player, holder.stack(), target);
    }

    /**
     * Clears AI goals so the rider has sole control. Every 20 ticks it runs the signet mode with
     * the rider's last hurt mob, if that mob is a valid target.
     */
    private void serverRiderTick(ServerPlayer rider, ItemStack signet) {
        getNavigation().stop();
        setTarget(null);
        if (tickCount - lastRideInputTick > 5) {
            rideYaw = rider.getYRot();
            ridePitch = rider.getXRot();
        }
        ridePitch = Mth.clamp(ridePitch, -MAX_RIDE_PITCH, MAX_RIDE_PITCH);
        fallDistance = 0.0F;
        if (riderBeamActive()) tickRiderBeam(rider);
        if (tickCount % 20 == 0) {
            net.minecraft.world.entity.LivingEntity recent = rider.getLastHurtMob();
            runMode(rider, signet, validTarget(rider, recent) ? recent : null);
        }
    }

    /**
     * Priority: the mob the owner last hit, then the mob that last hit the owner, then the moth's
     * current target; the first valid one becomes the moth's target.
     */
    private net.minecraft.world.entity.LivingEntity chooseTarget(ServerPlayer owner) {
        net.minecraft.world.entity.LivingEntity target = owner.getLastHurtMob();
        if (!validTarget(owner, target)) target = owner.getLastHurtByMob();
        if (!validTarget(owner, target)) target = getTarget();
        if (!validTarget(owner, target)) {
            setTarget(null);
            return null;
        }
        setTarget(target);
        return target;
    }

    /**
     * Rejects players, wizards, other moths, the owner's allies, and anything in another level or
     * more than 48 blocks away (compared as 2304 squared).
     */
    private boolean validTarget(ServerPlayer owner, net.minecraft.world.entity.LivingEntity target) {
        if (target == null || !target.isAlive() || target == owner || target instanceof Player
                || target instanceof CastleWizardEntity || target instanceof MothFamiliarEntity) return false;
        if (target.level() != level() || distanceToSqr(target) > 48.0 * 48.0) return false;
        return !owner.isAlliedTo(target);
    }

    /**
     * Fights back only against attackers that pass the owner's targeting rules, so a player who
     * hits it is never targeted.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        boolean hurt = super.hurt(source, amount);
        if (hurt
                && !level().isClientSide
                && isAlive()
                && source.getEntity() instanceof net.minecraft.world.entity.LivingEntity attacker
                && binding != null) {
            FamiliarManager.Holder holder = FamiliarManager.uniqueHolder(level().getServer(), binding);
            if (holder != null && validTarget(holder.player(), attacker)) setTarget(attacker);
        }
        return hurt;
    }

    /**
     * Keeps the moth in a distance band around a point above the target: 8 to 12 blocks for the
     * main moth, 7 to 10 for a mini. Too close, it retreats to max + 1 out and 1 up. In range, it
     * orbits with a radius wobble of ±0.7, a sideways sweep and a height wave; the phase mixes
     * tickCount and entity id so moths drift out of step. Beyond max + 5 it heads straight for the
     * preferred ring. Example: a main moth 20 blocks out aims 10 blocks from the center.
     */
    private void rangedCombat(ServerPlayer owner, net.minecraft.world.entity.LivingEntity target) {
        double min = isMini() ? 7.0 : 8.0;
        double max = isMini() ? 10.0 : 12.0;
        double preferred = (min + max) * 0.5;
        Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.68 + 0.55, 0.0);
        Vec3 fromTarget = position().subtract(center);
        Vec3 flatAway = new Vec3(fromTarget.x, 0.0, fromTarget.z);
        if (flatAway.lengthSqr() < 1.0e-5) flatAway = new Vec3(1.0, 0.0, 0.0);
        flatAway = flatAway.normalize();
        double distance = Math.sqrt(distanceToSqr(target));
        Vec3 wanted;
        if (distance < min) {
            wanted = center.add(flatAway.scale(max + 1.0)).add(0.0, 1.0, 0.0);
        } else {
            double phase = tickCount * (isMini() ? 0.055 : 0.042) + getId() * 0.71;
            Vec3 tangent = new Vec3(-flatAway.z, 0.0, flatAway.x);
            Vec3 radial = flatAway.scale(preferred + Math.sin(phase * 0.53) * 0.7);
            Vec3 sweep = tangent.scale(Math.sin(phase) * (isMini() ? 2.1 : 2.8));
            wanted = center.add(radial).add(sweep).add(0.0, Math.sin(phase * 0.7) * 0.75, 0.0);
            if (distance > max + 5.0) {
                wanted = center.add(flatAway.scale(preferred)).add(0.0, 0.6, 0.0);
            }
        }
        getMoveControl().setWantedPosition(wanted.x, wanted.y, wanted.z, isMini() ? 1.05 : 0.92);
        getLookControl().setLookAt(target, 30.0F, 30.0F);
        // Fires at up to max + 4 blocks (16 for the main moth) with a clear line of sight, once
        // the delay has run out.
        if (attackDelay <= 0 && distance <= max + 4.0 && hasLineOfSight(target)) {
            firePoisonOrb(target);
        }
    }

    /**
     * Main moths wait 26 to 34 ticks and minis 40 to 55, both inclusive, and the delay resets only
     * when an orb actually spawns.
     */
    private void firePoisonOrb(net.minecraft.world.entity.LivingEntity target) {
        Vec3 start = position().add(0.0, getBbHeight() * 0.48, 0.0);
        Vec3 aim = target.getEyePosition().subtract(start);
        if (spawnPoisonOrb(start, aim, isMini(), isMini() ? 1.1F : 0.45F)) {
            int min = isMini() ? 40 : 26;
            int max = isMini() ? 55 : 34;
            attackDelay = min + random.nextInt(Math.max(1, max - min + 1));
        }
    }

    /**
     * Blocked while the beam is on, during the 12-tick orb cooldown and during beam recovery. The
     * shot uses the rider's aim with no spread at speed 1.05.
     */
    public void riderFireOrb(ServerPlayer rider) {
        if (!isControlledBy(rider) || riderBeamActive() || riderOrbCooldown > 0 || beamRecovery > 0) return;
        refreshRiderAimIfStale(rider);
        Vec3 direction = riderDirection();
        Vec3 start = muzzle(direction);
        if (spawnPoisonOrb(start, direction, false, 0.0F, 1.05F)) {
            riderOrbCooldown = 12;
        }
    }

    private boolean spawnPoisonOrb(Vec3 start, Vec3 aim, boolean mini, float inaccuracy) {
        return spawnPoisonOrb(start, aim, mini, inaccuracy, mini ? 0.66F : 0.78F);
    }

    /**
     * Returns false on the client, for a zero aim, or if creation or spawning fails; callers start
     * their cooldowns only on true.
     */
    private boolean spawnPoisonOrb(
            Vec3 start, Vec3 aim, boolean mini, float inaccuracy, float speed) {
        if (!(level() instanceof ServerLevel serverLevel) || aim.lengthSqr() < 1.0e-8) return false;
        FamiliarPoisonOrbEntity orb = FamiliarContent.poisonOrb().create(serverLevel);
        if (orb == null) return false;
        orb.setOwner(this);
        orb.setMiniShot(mini);
        orb.moveTo(start.x, start.y, start.z, getYRot(), getXRot());
        orb.shoot(aim.x, aim.y, aim.z, speed, inaccuracy);
        if (!serverLevel.addFreshEntity(orb)) return false;
        serverLevel.playSound(
                null,
                blockPosition(),
                SoundEvents.WITCH_THROW,
                SoundSource.NEUTRAL,
                mini ? 0.3F : 0.52F,
                mini ? 1.45F : 0.92F);
        return true;
    }

    /**
     * Turning the beam on is refused during recovery. Turning it off starts an 8-tick recovery
     * that also blocks rider orbs.
     */
    public void setRiderBeam(ServerPlayer rider, boolean active) {
        if (!isControlledBy(rider)) return;
        if (active) {
            if (beamRecovery > 0) return;
            refreshRiderAimIfStale(rider);
            entityData.set(RIDER_BEAM, true);
        } else if (riderBeamActive()) {
            stopBeamFx();
            beamRecovery = 8;
        }
    }

    /**
     * Casts 46 blocks along the rider's aim and stops at block colliders, ignoring fluids. Every 2
     * ticks it sends the beam to clients, every 4 ticks it deals damage, and every 10 ticks it
     * plays a sound.
     */
    private void tickRiderBeam(ServerPlayer rider) {
        if (!(level() instanceof ServerLevel serverLevel) || !isControlledBy(rider)) {
            stopBeamFx();
            return;
        }
        Vec3 direction = riderDirection();
        Vec3 start = muzzle(direction);
        Vec3 wanted = start.add(direction.scale(46.0));
        BlockHitResult block = serverLevel.clip(new ClipContext(
                start,
                wanted,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                this));
        Vec3 end = block.getType() == HitResult.Type.BLOCK ? block.getLocation() : wanted;
        if ((tickCount & 1) == 0) FamiliarNetwork.sendBeam(serverLevel, this, true, start, end);
        if (tickCount % 4 == 0) damageBeam(rider, start, end);
        if (tickCount % 10 == 0) {
            serverLevel.playSound(
                    null,
                    blockPosition(),
                    SoundEvents.BEACON_AMBIENT,
                    SoundSource.NEUTRAL,
                    0.22F,
                    1.65F);
        }
    }

    /**
     * The query box is inflated by radius + 1 so entities near the segment are collected, and an
     * exact distance test then decides each hit. The hit radius is 0.72 plus 45% of the target's
     * width, so a 0.6-wide mob is hit within 0.99 blocks. Poison for 40 ticks is added only when
     * the damage lands.
     */
    private void damageBeam(ServerPlayer rider, Vec3 start, Vec3 end) {
        if (!(level() instanceof ServerLevel serverLevel)) return;
        double radius = 0.72D;
        AABB box = new AABB(start, end).inflate(radius + 1.0D);
        for (net.minecraft.world.entity.LivingEntity target : serverLevel.getEntitiesOfClass(
                net.minecraft.world.entity.LivingEntity.class,
                box,
                e -> e.isAlive()
                        && e != this
                        && e != rider
                        && !(e instanceof Player)
                        && !(e instanceof MothFamiliarEntity)
                        && !(e instanceof CastleWizardEntity))) {
            double hitRadius = radius + target.getBbWidth() * 0.45D;
            if (distanceToSegmentSqr(target.getBoundingBox().getCenter(), start, end)
                    <= hitRadius * hitRadius
                    && target.hurt(damageSources().mobAttack(this), 3.25F)) {
                target.addEffect(new MobEffectInstance(MobEffects.POISON, 40, 0), this);
            }
        }
    }

    /**
     * Uses the same 5-tick staleness window as serverRiderTick.
     */
    private void refreshRiderAimIfStale(ServerPlayer rider) {
        if (tickCount - lastRideInputTick > 5) {
            rideYaw = rider.getYRot();
            ridePitch = Mth.clamp(rider.getXRot(), -MAX_RIDE_PITCH, MAX_RIDE_PITCH);
        }
    }

    /**
     * Falls back to +Z if the aim is degenerate.
     */
    private Vec3 riderDirection() {
        Vec3 direction = Vec3.directionFromRotation(ridePitch, rideYaw);
        return direction.lengthSqr() < 1.0e-8 ? new Vec3(0.0, 0.0, 1.0) : direction.normalize();
    }

    /**
     * The muzzle sits 47% of the moth's width out along the aim's horizontal heading, at 62% of
     * its height. A straight vertical aim uses the moth's yaw instead.
     */
    private Vec3 muzzle(Vec3 direction) {
        Vec3 flat = new Vec3(direction.x, 0.0D, direction.z);
        if (flat.lengthSqr() < 1.0e-8) flat = Vec3.directionFromRotation(0.0F, getYRot());
        else flat = flat.normalize();
        return position().add(flat.scale(getBbWidth() * 0.47D)).add(0.0D, getBbHeight() * RIDER_PIVOT_Y, 0.0D);
    }

    /**
     * Returns early when the beam is off, so callers can invoke it every tick without resending.
     * Otherwise it sends a zero-length beam to tell clients to stop drawing it.
     */
    private void stopBeamFx() {
        if (!riderBeamActive()) return;
        entityData.set(RIDER_BEAM, false);
        if (level() instanceof ServerLevel serverLevel) {
            Vec3 direction = riderDirection();
            Vec3 start = muzzle(direction);
            FamiliarNetwork.sendBeam(serverLevel, this, false, start, start);
        }
    }

    /**
     * Projects the point onto segment ab, clamps to the ends and returns the squared distance.
     * Example: a=(0,0,0), b=(10,0,0), point (4,1,0) gives t=0.4 and result 1.
     */
    private static double distanceToSegmentSqr(Vec3 point, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double len = ab.lengthSqr();
        if (len < 1.0e-9) return point.distanceToSqr(a);
        double t = Mth.clamp(point.subtract(a).dot(ab) / len, 0.0D, 1.0D);
        return point.distanceToSqr(a.add(ab.scale(t)));
    }

    /**
     * Holds a spot behind the owner's look direction, off to one side and above. The side
     * alternates by entity id parity, and minis spread out by id mod 3, at 3.1, 3.8 or 4.5 blocks.
     * Beyond 50 blocks it teleports; otherwise it only sets a new goal when more than about 1.41
     * blocks from the spot.
     */
    private void follow(ServerPlayer owner) {
        Vec3 look = owner.getLookAngle();
        Vec3 side = new Vec3(-look.z, 0.0, look.x);
        double sideOffset = isMini() ? 3.1 + (getId() % 3) * 0.7 : 2.2;
        Vec3 wanted = owner.position()
                .subtract(look.x * (isMini() ? 3.6 : 2.8), 0.0,
                        look.z * (isMini() ? 3.6 : 2.8))
                .add(side.scale((getId() & 1) == 0 ? sideOffset : -sideOffset))
                .add(0.0, isMini() ? 2.8 : 2.3, 0.0);
        if (distanceToSqr(owner) > 50.0 * 50.0) {
            moveTo(wanted.x, wanted.y, wanted.z, owner.getYRot(), 0.0F);
            setDeltaMovement(Vec3.ZERO);
        } else if (position().distanceToSqr(wanted) > 2.0) {
            getMoveControl().setWantedPosition(wanted.x, wanted.y, wanted.z, isMini() ? 0.95 : 0.9);
        }
    }

    /**
     * Modes other than these two do nothing here.
     */
    private void runMode(ServerPlayer owner, ItemStack signet, net.minecraft.world.entity.LivingEntity target) {
        switch (FamiliarSignetItem.mode(signet)) {
            case RESTORATION -> restoration(owner, signet);
            case BROOD -> brood(owner, signet, target);
            default -> {
            }
        }
    }

    /**
     * Heals min(missing health, souls), spending the same amount. Example: 10 souls and 6 missing
     * health heal 6. Cleansing costs a flat 25 and runs only when spend succeeds; the effects list
     * is copied because removing effects while iterating the live collection would change it.
     */
    private void restoration(ServerPlayer owner, ItemStack signet) {
        double available = FamiliarSignetItem.souls(signet);
        if (available <= 0.0) return;
        double missing = Math.max(0.0, owner.getMaxHealth() - owner.getHealth());
        double heal = Math.min(missing, available);
        if (heal > 0.0 && FamiliarSignetItem.spend(signet, heal)) owner.heal((float) heal);
        boolean harmful = owner.getActiveEffects().stream()
                .anyMatch(e -> e.getEffect().value().getCategory() == MobEffectCategory.HARMFUL);
        double cleanseCost = 25.0;
        if (harmful && FamiliarSignetItem.spend(signet, cleanseCost)) {
            for (MobEffectInstance effect : new ArrayList<>(owner.getActiveEffects())) {
                if (effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) {
                    owner.removeEffect(effect.getEffect());
                }
            }
        }
        owner.getInventory().setChanged();
    }

    /**
     * Needs a target and at least 100 souls. The cap on live minis grows with the reservoir as 1 +
     * floor(3·log10(1 + souls/100)), up to 8: 100 souls allow 1 and 900 allow 4. The child is
     * created before spending, so a failed creation costs nothing. If spawning fails, the 100
     * souls are refunded.
     */
    private void brood(ServerPlayer owner, ItemStack signet, net.minecraft.world.entity.LivingEntity target) {
        if (target == null || FamiliarSignetItem.souls(signet) < 100.0) return;
        double reservoir = FamiliarSignetItem.souls(signet);
        int cap = Math.min(8, 1 + (int) Math.floor(Math.log10(1.0 + reservoir / 100.0) * 3.0));
        if (FamiliarManager.broodCount(owner.server, binding) >= cap) return;
        MothFamiliarEntity child = FamiliarContent.moth().create(owner.serverLevel());
        if (child == null || !FamiliarSignetItem.spend(signet, 100.0)) return;
        child.setBinding(binding);
        child.setMini(true, 500);
        child.setHealth(20.0F);
        child.moveTo(getX() + (random.nextDouble() - 0.5), getY(), getZ() + (random.nextDouble() - 0.5), getYRot(), 0.0F);
        if (owner.serverLevel().addFreshEntity(child)) {
            owner.getInventory().setChanged();
        } else {
            FamiliarSignetItem.addSouls(signet, 100.0);
            child.discard();
        }
    }

    /**
     * Reads the binding and mini flag before super.die runs; only a main moth reports its death to
     * FamiliarManager.
     */
    @Override
    public void die(DamageSource source) {
        UUID id = binding;
        boolean main = !isMini();
        stopBeamFx();
        super.die(source);
        if (!level().isClientSide && main && id != null) {
            FamiliarManager.markKilled(level().getServer(), id);
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (binding != null) tag.putUUID("FamiliarBindingUUID", binding);
        tag.putBoolean("MiniMoth", isMini());
        tag.putInt("MiniLife", miniLife);
        tag.putInt("OrbAttackDelay", attackDelay);
        tag.putInt("RiderOrbCooldown", riderOrbCooldown);
        tag.putInt("RiderBeamRecovery", beamRecovery);
    }

    /**
     * setMini reapplies the matching max health and clamps the loaded health to it. Negative
     * counters are raised to zero, and the beam always loads as off.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        binding = tag.hasUUID("FamiliarBindingUUID") ? tag.getUUID("FamiliarBindingUUID") : null;
        setMini(tag.getBoolean("MiniMoth"), tag.getInt("MiniLife"));
        attackDelay = Math.max(0, tag.getInt("OrbAttackDelay"));
        riderOrbCooldown = Math.max(0, tag.getInt("RiderOrbCooldown"));
        beamRecovery = Math.max(0, tag.getInt("RiderBeamRecovery"));
        entityData.set(RIDER_BEAM, false);
    }

    /**
     * While not ridden, a pending special countdown takes priority. Otherwise the fly loop plays
     * when ridden or mini, and idle plays for an unridden main moth.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "controller", 0, state -> {
            if (!isVehicle() && entityData.get(SPECIAL) > 0) {
                return state.setAndContinue(
                        RawAnimation.begin().thenPlay("taking_souls_and_rebirthanimation"));
            }
            boolean flying = isVehicle() || isMini();
            return state.setAndContinue(
                    RawAnimation.begin().thenLoop(flying ? "fly" : "idle"));
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
