/*
 * A stationary, persistent mob whose only extra state is a synced countdown of talking ticks.
 * talk() sets the countdown, the server's tick lowers it by one each tick, and the client's
 * GeckoLib controller reads the same synced value to pick the talk or idle loop. A main-hand
 * interaction on the server opens WizardDialogue for that player, and a single look-at-player goal
 * turns it toward players nearby.
 */
package com.github.prinevo.wrathofpaimon.paimon.familiar;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/** The castle NPC who binds familiars; persistent, and opens the binding dialogue when talked to. */
public final class CastleWizardEntity extends PathfinderMob implements GeoEntity {
    /** Remaining talking ticks, synced so the client's animation controller can choose TALK. */
    private static final EntityDataAccessor<Integer> TALKING = SynchedEntityData
            .defineId(CastleWizardEntity.class, EntityDataSerializers.INT);
    /**
     * Both animations loop, so TALK keeps playing for as long as the countdown stays above zero.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation TALK = RawAnimation.begin().thenLoop("talk");
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public CastleWizardEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // Together with removeWhenFarAway and requiresCustomPersistence below, this keeps the
        // wizard from despawning for distance.
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Movement speed 0 keeps it in place; it only turns to look.
        return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 40.0).add(Attributes.MOVEMENT_SPEED, 0.0);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // TALKING must be defined here with its default 0, or reading or writing it through
        // entityData fails.
        super.defineSynchedData(builder); builder.define(TALKING, 0);
    }

    @Override protected void registerGoals() {
        // The only goal: it watches players within 8 blocks.
        goalSelector.addGoal(1, new LookAtPlayerGoal(this, Player.class, 8.0F));
    }

    /** Called each time a dialogue page is shown: the wizard talks for three seconds. */
    public void talk() { entityData.set(TALKING, 60); }

    @Override protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Off-hand interactions pass, so one right-click opens the dialogue once rather than once
        // per hand.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // Only the server side opens the dialogue; spectators get no dialogue but still receive a
        // success result.
        if (player instanceof ServerPlayer server && !player.isSpectator()) WizardDialogue.open(server, this);
        // sidedSuccess gives SUCCESS on the client and CONSUME on the server, so neither side
        // treats the click as passed.
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    @Override public void tick() {
        super.tick();
        int talking = entityData.get(TALKING);
        // Only the server counts down and the change syncs to clients. Example: talk() sets 60, so
        // after 60 server ticks the value is 0 and the controller falls back to IDLE.
        if (!level().isClientSide && talking > 0) entityData.set(TALKING, talking - 1);
    }

    @Override public boolean removeWhenFarAway(double distance) { return false; }
    @Override public boolean requiresCustomPersistence() { return true; }

    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The 4 is the transition length in ticks when the controller switches between IDLE and
        // TALK.
        controllers.add(new AnimationController<>(this, "controller", 4,
                event -> event.setAndContinue(entityData.get(TALKING) > 0 ? TALK : IDLE)));
    }

    /**
     * GeckoLib keeps this entity's animation state in the cache created with it.
     */
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
