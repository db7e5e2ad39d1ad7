/*
 * A stationary, invulnerable GeckoLib mob whose appearance follows a synced presentation state:
 * idle, talking or corpse. A main-hand right-click shows the talking loop for 100 ticks and opens
 * SpyDialogue. On the server, whenever tickCount is 1 or a multiple of 20, the spy claims its
 * SpySavedData record. While story-bound, it then mirrors that record: it becomes a frozen corpse
 * at the saved home and facing while the story world is DEAD, and returns to idle otherwise. The
 * synced state selects the animation and hitbox on clients, and only corpse-or-not is written to
 * saves.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy;

import com.github.prinevo.wrathofpaimon.finish.WopAudio;
import com.github.prinevo.wrathofpaimon.paimon.spy.core.SpyStory;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class CastleSpyEntity extends PathfinderMob implements GeoEntity {
    /**
     * PRESENTATION stores these by ordinal, so reordering them changes what synced values mean.
     */
    private enum Presentation { IDLE, TALKING, CORPSE }

    private static final EntityDataAccessor<Integer> PRESENTATION =
            SynchedEntityData.defineId(CastleSpyEntity.class, EntityDataSerializers.INT);
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation TALK = RawAnimation.begin().thenLoop("interact");
    private static final RawAnimation CORPSE = RawAnimation.begin().thenLoop("corpse");
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private int interactionTicks; // GeckoLib may loop an animation, so Paimon must own its end time.
    /**
     * Defaults to true, and a save without the tag also loads as true. Only when it is false does
     * synchronizeStory stop applying the saved story.
     */
    private boolean storyBound = true;

    public CastleSpyEntity(EntityType<? extends PathfinderMob> type, Level level) {
        // Persistence and invulnerability are set here and set again after NBT loading.
        super(type, level); setPersistenceRequired(); setInvulnerable(true);
    }
    public static AttributeSupplier.Builder attributes() {
        // Zero speed and full knockback resistance support the travel and isPushable overrides in
        // keeping the spy in place.
        return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 20).add(Attributes.MOVEMENT_SPEED, 0).add(Attributes.KNOCKBACK_RESISTANCE, 1);
    }
    @Override protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b); b.define(PRESENTATION, Presentation.IDLE.ordinal());
    }
    @Override protected void registerGoals() {
        goalSelector.addGoal(1, new LookAtPlayerGoal(this, Player.class, 6F));
        goalSelector.addGoal(2, new RandomLookAroundGoal(this));
    }

    /**
     * Reads synced data, so the result is the same on client and server.
     */
    public boolean corpse() { return entityData.get(PRESENTATION) == Presentation.CORPSE.ordinal(); }
    public void interactAnimation(ServerPlayer player) {
        if (corpse()) return;
        // Each call restarts the 100-tick count that tick uses to drop back to IDLE.
        interactionTicks = 100; entityData.set(PRESENTATION, Presentation.TALKING.ordinal());
        getLookControl().setLookAt(player, 30, 30);
    }
    public boolean storyBound() { return storyBound; }
    public void setStoryBound(boolean value) {
        storyBound = value;
        // Unbinding a corpse revives it at once, because synchronizeStory will no longer do so.
        // Binding again has no effect until the next periodic sync.
        if (!value && corpse()) {
            entityData.set(PRESENTATION, Presentation.IDLE.ordinal()); interactionTicks = 0; setNoAi(false); setNoGravity(false);
            refreshDimensions();
        }
    }

    /** Follows the saved story record: a frozen corpse at home while the spy is dead,
     * back to idle otherwise. */
    public void synchronizeStory(SpySavedData data) {
        if (!storyBound) return;
        if (data.story().world() == SpyStory.WorldState.DEAD) {
            entityData.set(PRESENTATION, Presentation.CORPSE.ordinal()); interactionTicks = 0;
            setNoAi(true); setNoGravity(true); setDeltaMovement(Vec3.ZERO);
            // Adding .5 on X and Z centres the corpse on its home block. A null home leaves the
            // corpse where it stands.
            if (data.home() != null) setPos(data.home().getX() + .5, data.home().getY(), data.home().getZ() + .5);
            // Overall, body and head yaw all take the saved value, so the corpse keeps one fixed
            // facing.
            setYRot(data.yaw()); setYBodyRot(data.yaw()); setYHeadRot(data.yaw());
        } else if (corpse()) {
            entityData.set(PRESENTATION, Presentation.IDLE.ordinal()); interactionTicks = 0;
            // refreshDimensions swaps the flat corpse box back to the normal hitbox.
            setNoAi(false); setNoGravity(false); refreshDimensions();
        }
    }

    @Override protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // The sound plays before the hand check, on every call. The animation and dialogue follow
        // only a main-hand call from a non-spectator on the server.
        WopAudio.play(this, "dialogue", 0.3f, 0.95f, 12);
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (player instanceof ServerPlayer sp && !player.isSpectator()) {
            interactAnimation(sp); SpyDialogue.openSpy(sp, this);
        }
        // sidedSuccess gives SUCCESS on the client and CONSUME on the server, so the click counts
        // as handled even when nothing opened.
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    @Override public void tick() {
        super.tick();
        if (level().isClientSide) return;
        // With tickCount at 1, 20, 40 and so on, the record is re-read, so a story change reaches
        // the entity within 20 ticks.
        if ((tickCount == 1 || tickCount % 20 == 0) && level() instanceof ServerLevel) {
            SpySavedData data = SpySavedData.forEntity(this);
            // The claim is made first, and the story is then applied from the same data object.
            data.claim(this); synchronizeStory(data);
        }
        // A corpse has its motion zeroed every tick and skips the talk countdown.
        if (corpse()) { setDeltaMovement(Vec3.ZERO); return; }
        getNavigation().stop();
        // The count only decreases while it is positive. The state returns to IDLE on the tick it
        // reaches zero, which is 100 ticks after interactAnimation.
        if (interactionTicks > 0 && --interactionTicks == 0) entityData.set(PRESENTATION, Presentation.IDLE.ordinal());
    }

    /**
     * Input is always zero, so the mob never walks by itself, while vanilla travel still handles
     * any existing motion.
     */
    @Override public void travel(Vec3 input) { super.travel(Vec3.ZERO); }
    @Override public boolean hurt(DamageSource source, float amount) { return false; }
    @Override public boolean removeWhenFarAway(double d) { return false; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean canBeLeashed() { return false; }
    @Override public boolean canChangeDimensions(Level from, Level to) { return false; }
    /**
     * The corpse box is 1.8 wide and 0.5 tall; every other state keeps the type's default size.
     */
    @Override public EntityDimensions getDefaultDimensions(Pose pose) { return corpse() ? EntityDimensions.fixed(1.8f, .5f) : super.getDefaultDimensions(pose); }
    @Override public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        // Clients learn of state changes through this hook, so the hitbox is recomputed on both
        // sides.
        super.onSyncedDataUpdated(key); if (PRESENTATION.equals(key)) refreshDimensions();
    }

    @Override public void addAdditionalSaveData(CompoundTag tag) {
        // TALKING is saved as IDLE, so a reload ends any talk. interactionTicks is not saved.
        super.addAdditionalSaveData(tag); tag.putString("SpyPresentation", corpse() ? "CORPSE" : "IDLE"); tag.putBoolean("StoryBound", storyBound);
    }
    @Override public void readAdditionalSaveData(CompoundTag tag) {
        // Any SpyPresentation other than CORPSE, including a missing one, loads as IDLE.
        super.readAdditionalSaveData(tag); storyBound = !tag.contains("StoryBound") || tag.getBoolean("StoryBound"); entityData.set(PRESENTATION, "CORPSE".equals(tag.getString("SpyPresentation")) ? Presentation.CORPSE.ordinal() : Presentation.IDLE.ordinal());
        setPersistenceRequired(); setInvulnerable(true);
    }
    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The zero transition length switches loops at once. CORPSE is checked first, TALKING then
        // selects the interact loop, and any other state loops idle.
        controllers.add(new AnimationController<>(this, "controller", 0, event -> {
            if (corpse()) return event.setAndContinue(CORPSE);
            return event.setAndContinue(entityData.get(PRESENTATION) == Presentation.TALKING.ordinal() ? TALK : IDLE);
        }));
    }
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
