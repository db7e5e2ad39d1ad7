/*
 * Defines a castle NPC mob that stays in place, cannot be hurt, pushed or leashed, never changes
 * dimension and never despawns. A synced integer counts down forge ticks. forge sets it, the
 * server-side tick lowers it and plays anvil sounds, and the animation controller reads it on both
 * sides to choose between the idle loop and the forging animation. A main-hand interaction by a
 * non-spectator server player opens the blacksmith dialogue through SpyDialogue. talk turns the
 * head toward a player.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith;

import com.github.prinevo.wrathofpaimon.finish.WopAudio;
import com.github.prinevo.wrathofpaimon.paimon.spy.SpyDialogue;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/** Stationary, invulnerable, non-leashable Castle Blacksmith. */
public final class CastleBlacksmithEntity extends PathfinderMob implements GeoEntity {
    /**
     * Remaining forge ticks, synced to clients so the animation controller sees the same count;
     * zero means idle.
     */
    private static final EntityDataAccessor<Integer> WORK = SynchedEntityData
            .defineId(CastleBlacksmithEntity.class, EntityDataSerializers.INT);
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    /**
     * Played once rather than looped; the controller keeps asking for it while ticks remain.
     */
    private static final RawAnimation FORGING = RawAnimation.begin().thenPlay("forging");

    public CastleBlacksmithEntity(EntityType<? extends PathfinderMob> type, Level level) { super(type, level);
        // Persistence stops natural despawning, and hurt returning false backs up the invulnerable
        // flag.
        setPersistenceRequired(); setInvulnerable(true); }
    public static AttributeSupplier.Builder attributes() {
        // Zero movement speed and full knockback resistance work with travel and isPushable to
        // keep the mob where it was placed.
        return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0).add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder); builder.define(WORK, 0);
    }
    @Override protected void registerGoals() {
        // The only goal registered, so the mob does nothing but watch players within 6 blocks.
        goalSelector.addGoal(1, new LookAtPlayerGoal(this, Player.class, 6.0F));
    }
    public void talk(ServerPlayer player) { getLookControl().setLookAt(player, 30.0F, 30.0F); }
    /**
     * Clamps to at least 1, so forge(0) or a negative count still starts a one-tick forge.
     */
    public void forge(int ticks) { entityData.set(WORK, Math.max(1, ticks)); }
    /**
     * Hides negative values from callers; the tick only counts down from positive values, so it
     * stops at 0.
     */
    public int workTicks() { return Math.max(0, entityData.get(WORK)); }
    @Override protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        WopAudio.play(this, "dialogue", 0.30F, 0.95F, 12);
        // Minecraft calls mobInteract once for each hand; only the main-hand call goes on, so the
        // dialogue opens once and the off-hand call returns PASS.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (player instanceof ServerPlayer server && !player.isSpectator()) SpyDialogue.openBlacksmith(server, this);
        // SUCCESS on the client and CONSUME on the server, so the click is not handed on to other
        // handlers.
        return InteractionResult.sidedSuccess(level().isClientSide);
    }
    @Override public void tick() {
        super.tick();
        // Only the server counts down; clients get the new value through synced data.
        if (!(level() instanceof ServerLevel level)) return;
        int work = entityData.get(WORK);
        // Example: forge(70) counts 70 down to 1 and plays the anvil sound when the value is 54,
        // 36 and 18, three times in all.
        if (work > 0) { entityData.set(WORK, work - 1); if (work % 18 == 0) level.playSound(null, blockPosition(),
                SoundEvents.ANVIL_USE, SoundSource.NEUTRAL, 0.22F, 1.45F); }
    }
    /**
     * Passing zero input throws away whatever movement the AI or controls request.
     */
    @Override public void travel(Vec3 input) { super.travel(Vec3.ZERO); }
    @Override public boolean hurt(DamageSource source, float amount) { return false; }
    @Override public boolean removeWhenFarAway(double distance) { return false; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean canBeLeashed() { return false; }
    @Override public boolean canChangeDimensions(Level from, Level to) { return false; }
    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // 4 is the blend length in ticks between animations; each time it runs, the controller
        // picks FORGING while workTicks is positive, else IDLE.
        controllers.add(new AnimationController<>(this, "controller", 4,
                event -> event.setAndContinue(workTicks() > 0 ? FORGING : IDLE)));
    }
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
