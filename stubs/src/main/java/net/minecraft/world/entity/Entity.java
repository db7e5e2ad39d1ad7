// Stand-in for the game's entity: position, motion, rotation, box, riding, synched data and saving (written from the mod's calls).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final EntityType<?> type;
    private int id = NEXT_ID.incrementAndGet();
    private Level level;
    protected UUID uuid;
    private Vec3 position = Vec3.ZERO;
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround;
    public boolean noPhysics;
    public float fallDistance;
    public boolean hasImpulse;
    public boolean hurtMarked;
    public int tickCount;
    protected final RandomSource random = RandomSource.create();
    private RemovalReason removalReason;
    private CompoundTag persistentData;
    protected final SynchedEntityData entityData;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private boolean noGravity;
    private boolean invisible;
    private boolean invulnerable;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private int remainingFireTicks;
    private Component customName;
    private boolean customNameVisible;
    private EntityDimensions dimensions;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.uuid = new UUID((long) random.nextInt() << 32 | (random.nextInt() & 0xFFFFFFFFL),
            (long) random.nextInt() << 32 | (random.nextInt() & 0xFFFFFFFFL));
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        this.dimensions = type.getDimensions();
        setPos(0, 0, 0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public RandomSource getRandom() {
        return random;
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    public Component getName() {
        return customName != null ? customName : getTypeName();
    }

    protected Component getTypeName() {
        return Component.translatable(type.getDescriptionId());
    }

    public Component getDisplayName() {
        return getName();
    }

    public Component getCustomName() {
        return customName;
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public void setCustomName(Component name) {
        this.customName = name;
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    // Position, rotation and motion.

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        bb = dimensions.makeBoundingBox(x, y, z);
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        xo = xOld = x;
        yo = yOld = y;
        zo = zOld = z;
        setYRot(yRot);
        setXRot(xRot);
        yRotO = yRot;
        xRotO = xRot;
    }

    public void moveTo(Vec3 pos) {
        moveTo(pos.x, pos.y, pos.z, yRot, xRot);
    }

    public void teleportTo(double x, double y, double z) {
        moveTo(x, y, z, yRot, xRot);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position);
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public float getYHeadRot() {
        return yRot;
    }

    public void setYHeadRot(float yHeadRot) {
    }

    public void setYBodyRot(float yBodyRot) {
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public void addDeltaMovement(Vec3 motion) {
        setDeltaMovement(deltaMovement.add(motion));
    }

    public void push(double x, double y, double z) {
        setDeltaMovement(deltaMovement.add(x, y, z));
        hasImpulse = true;
    }

    /** Pushes the other entity away (and this one back) when their boxes overlap. */
    protected void doPush(Entity other) {
        other.push(this);
    }

    public void push(Entity other) {
        double dx = other.getX() - getX();
        double dz = other.getZ() - getZ();
        double d = Math.max(Math.abs(dx), Math.abs(dz));
        if (d >= 0.01) {
            d = Math.sqrt(d);
            dx = dx / d * Math.min(1, 1 / d) * 0.05;
            dz = dz / d * Math.min(1, 1 / d) * 0.05;
            // Both entities are pushed whenever they are pushable. In the game, an entity carrying
            // passengers is not pushed here, and nothing happens at all if either entity has
            // noPhysics or both ride the same vehicle.
            if (isPushable()) {
                push(-dx, 0, -dz);
            }
            if (other.isPushable()) {
                other.push(dx, 0, dz);
            }
        }
    }

    /** A sound at the entity that everyone near hears. */
    public void playSound(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        level.playSound(null, getX(), getY(), getZ(), sound, net.minecraft.sounds.SoundSource.NEUTRAL, volume, pitch);
    }

    public boolean isPushable() {
        return false;
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    protected double getDefaultGravity() {
        return 0;
    }

    public double getGravity() {
        return isNoGravity() ? 0 : getDefaultGravity();
    }

    public Vec3 getLookAngle() {
        return Vec3.directionFromRotation(xRot, yRot);
    }

    public Vec3 getViewVector(float partialTick) {
        // The partial tick is ignored and the current rotation is always used, while the game
        // blends the previous and current rotation by it.
        return getLookAngle();
    }

    public double distanceTo(Entity other) {
        return Math.sqrt(distanceToSqr(other));
    }

    public double distanceToSqr(Entity other) {
        return position.distanceToSqr(other.position());
    }

    public double distanceToSqr(double x, double y, double z) {
        return position.distanceToSqr(x, y, z);
    }

    public double distanceToSqr(Vec3 pos) {
        return position.distanceToSqr(pos);
    }

    /** Moves by the given amount, stopping at solid blocks unless noPhysics. */
    public void move(MoverType type, Vec3 movement) {
        if (noPhysics) {
            setPos(position.add(movement));
            return;
        }
        Vec3 allowed = level.collide(this, movement);
        setPos(position.add(allowed));
        boolean hitBelow = movement.y < 0 && allowed.y != movement.y;
        onGround = hitBelow || (movement.y == 0 && onGround);
        if (onGround) {
            if (fallDistance > 0) {
                causeFallDamage(fallDistance, 1.0F, damageSources().fall());
            }
            fallDistance = 0;
        } else if (allowed.y < 0) {
            fallDistance -= (float) allowed.y;
        }
        if (allowed.x != movement.x || allowed.z != movement.z || allowed.y != movement.y) {
            setDeltaMovement(allowed.x != movement.x ? 0 : deltaMovement.x, allowed.y != movement.y ? 0 : deltaMovement.y,
                allowed.z != movement.z ? 0 : deltaMovement.z);
        }
    }

    // Size.

    public EntityDimensions getDimensions(Pose pose) {
        return getDefaultDimensions(pose);
    }

    public EntityDimensions getDefaultDimensions(Pose pose) {
        return type.getDimensions();
    }

    public Pose getPose() {
        // The pose is fixed at standing, so dimensions never change with it. In the game, the pose
        // is read from synched data and changes with crouching, swimming, sleeping and the like.
        return Pose.STANDING;
    }

    public void refreshDimensions() {
        dimensions = getDimensions(getPose());
        setPos(getX(), getY(), getZ());
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public void setBoundingBox(AABB box) {
        bb = box;
    }

    public float getBbWidth() {
        return dimensions.width();
    }

    public float getBbHeight() {
        return dimensions.height();
    }

    public float getEyeHeight() {
        return dimensions.eyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(getX(), getY() + getEyeHeight(), getZ());
    }

    public Vec3 getEyePosition(float partialTick) {
        // The partial tick is ignored and the current position is used, while the game
        // interpolates between the previous and current position.
        return getEyePosition();
    }

    public double getEyeY() {
        return getY() + getEyeHeight();
    }

    // Life.

    public void tick() {
        baseTick();
    }

    /** A passenger's tick: it has no motion of its own, its vehicle places it. */
    public void rideTick() {
        // Unlike the game, the vehicle does not place the passenger after this tick, so the
        // passenger stays wherever its own tick leaves it.
        setDeltaMovement(Vec3.ZERO);
        tick();
    }

    public void baseTick() {
        xOld = xo = getX();
        yOld = yo = getY();
        zOld = zo = getZ();
        yRotO = yRot;
        xRotO = xRot;
        tickCount++;
        // Fire only counts down here. In the game, a burning entity that is not fire immune also
        // takes fire damage, and water puts it out.
        if (remainingFireTicks > 0) {
            remainingFireTicks--;
        }
    }

    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public void remove(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
            ejectPassengers();
            stopRiding();
            level.onEntityRemoved(this, reason);
        }
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void kill() {
        remove(RemovalReason.KILLED);
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        this.shiftKeyDown = down;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public void igniteForSeconds(float seconds) {
        remainingFireTicks = Math.max(remainingFireTicks, Mth.floor(seconds * 20));
    }

    public void clearFire() {
        remainingFireTicks = 0;
    }

    public boolean isOnFire() {
        return remainingFireTicks > 0;
    }

    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false;
    }

    public boolean isAlliedTo(Entity other) {
        return false;
    }

    public boolean isControlledByLocalInstance() {
        return !level.isClientSide();
    }

    /** The eye is inside a solid block, as the game's suffocation check finds it; a noPhysics entity never is. */
    public boolean isInWall() {
        if (noPhysics) {
            return false;
        }
        Vec3 eye = getEyePosition();
        double half = getBbWidth() * 0.4;
        return !level.getBlockCollisions(this, new AABB(eye.x - half, eye.y - 5.0E-7, eye.z - half, eye.x + half, eye.y + 5.0E-7, eye.z + half)).isEmpty();
    }

    public boolean canChangeDimensions(Level from, Level to) {
        return true;
    }

    public InteractionResult interact(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** The entity is in its level's list: the level's players start seeing it. */
    public void onAddedToLevel() {
        // Every player in a server level starts seeing the entity at once, whatever the distance.
        // In the game, tracking follows each player's view range.
        if (level instanceof ServerLevel server) {
            for (ServerPlayer player : List.copyOf(server.players())) {
                if (player != this) {
                    startSeenByPlayer(player);
                }
            }
        }
    }

    /** The entity has left its level's list: its players stop seeing it. */
    public void onRemovedFromLevel(RemovalReason reason) {
        if (level instanceof ServerLevel server) {
            for (ServerPlayer player : List.copyOf(server.players())) {
                if (player != this) {
                    stopSeenByPlayer(player);
                }
            }
        }
    }

    /** Called when a player starts or stops seeing (tracking) this entity. */
    public void startSeenByPlayer(ServerPlayer player) {
    }

    public void stopSeenByPlayer(ServerPlayer player) {
    }

    /** NeoForge: data kept with the entity under the mod's own keys. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    /** Moves the entity to another level as a fresh copy, as the game does; the old one is removed. */
    public Entity changeDimension(net.minecraft.world.level.portal.DimensionTransition transition) {
        if (!(level instanceof ServerLevel) || isRemoved() || NeoForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(this)).isCanceled()) {
            return null;
        }
        Entity copy = type.create(transition.newLevel());
        if (copy == null) {
            return null;
        }
        CompoundTag saved = saveWithoutId(new CompoundTag());
        remove(RemovalReason.CHANGED_DIMENSION);
        copy.load(saved);
        copy.moveTo(transition.pos().x, transition.pos().y, transition.pos().z, transition.yRot(), transition.xRot());
        copy.setDeltaMovement(transition.speed());
        transition.newLevel().addDuringTeleport(copy);
        transition.postDimensionTransition().onTransition(copy);
        return copy;
    }

    // Riding.

    public boolean startRiding(Entity vehicle, boolean force) {
        if (vehicle == this || (!force && !vehicle.canAddPassenger(this))) {
            return false;
        }
        stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public boolean startRiding(Entity vehicle) {
        return startRiding(vehicle, false);
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public void ejectPassengers() {
        List.copyOf(passengers).forEach(Entity::stopRiding);
    }

    protected boolean canAddPassenger(Entity passenger) {
        return passengers.isEmpty();
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public List<Entity> getPassengers() {
        return passengers;
    }

    public Entity getFirstPassenger() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public boolean hasPassenger(Entity entity) {
        return passengers.contains(entity);
    }

    public LivingEntity getControllingPassenger() {
        return null;
    }

    public boolean shouldRiderSit() {
        return true;
    }

    /** NeoForge: whether the rider turns with this vehicle. */
    public boolean shouldRiderFaceForward(Player player) {
        return false;
    }

    public void positionRider(Entity passenger) {
        positionRider(passenger, Entity::setPos);
    }

    protected void positionRider(Entity passenger, MoveFunction move) {
        move.accept(passenger, getX(), getY() + getBbHeight(), getZ());
    }

    // Saving.

    public CompoundTag saveWithoutId(CompoundTag tag) {
        // Fewer fields are written than the game saves. Rotation goes under YRot and XRot instead
        // of the game's Rotation list. Fire, custom name, passengers and the other flags are not
        // written, so changeDimension's copy loses them.
        tag.put("Pos", doubles(getX(), getY(), getZ()));
        tag.put("Motion", doubles(deltaMovement.x, deltaMovement.y, deltaMovement.z));
        tag.putFloat("YRot", yRot);
        tag.putFloat("XRot", xRot);
        tag.putUUID("UUID", uuid);
        tag.putBoolean("NoGravity", noGravity);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putFloat("FallDistance", fallDistance);
        if (persistentData != null) {
            tag.put("NeoForgeData", persistentData.copy());
        }
        addAdditionalSaveData(tag);
        return tag;
    }

    /** The saved form with the entity type's id, as level files hold it. */
    public CompoundTag saveWithId() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
        return saveWithoutId(tag);
    }

    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", 6);
        ListTag motion = tag.getList("Motion", 6);
        setDeltaMovement(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        moveTo(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2), tag.getFloat("YRot"), tag.getFloat("XRot"));
        if (tag.hasUUID("UUID")) {
            uuid = tag.getUUID("UUID");
        }
        noGravity = tag.getBoolean("NoGravity");
        invulnerable = tag.getBoolean("Invulnerable");
        fallDistance = tag.getFloat("FallDistance");
        if (tag.contains("NeoForgeData")) {
            persistentData = tag.getCompound("NeoForgeData").copy();
        }
        readAdditionalSaveData(tag);
    }

    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double value : values) {
            list.add(DoubleTag.valueOf(value));
        }
        return list;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", " + String.format("%.2f, %.2f, %.2f", getX(), getY(), getZ()) + "]";
    }

    @FunctionalInterface
    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() {
            return destroy;
        }

        public boolean shouldSave() {
            return save;
        }
    }
}
