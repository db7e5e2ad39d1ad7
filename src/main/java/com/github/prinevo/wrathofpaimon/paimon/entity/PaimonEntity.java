/*
 * Runs a multi-stage boss encounter as a server-side state machine keyed on a synced
 * EncounterState. The stages are waiting, phase one, a scripted fall with a mercy choice,
 * abandonment or sparing, a timed revival into phase two, and a death cutscene, plus a separate
 * friendly spar mode. Each server tick() dispatches to a per-state handler, and the combat
 * handlers delegate to helper objects that are each constructed with this entity. hurt() and die()
 * divert lethal or blocked damage into these scripted states instead of ending the entity. State,
 * animation, move and visual flags reach clients through synched entity data, and the encounter
 * fields are saved to NBT while transient combat state is cleared on load.
 */
package com.github.prinevo.wrathofpaimon.paimon.entity;

import com.github.prinevo.wrathofpaimon.finish.WopAudio;
import com.github.prinevo.wrathofpaimon.paimon.combat.CombatMath;
import com.github.prinevo.wrathofpaimon.paimon.combat.EncounterState;
import com.github.prinevo.wrathofpaimon.paimon.combat.MoveId;
import com.github.prinevo.wrathofpaimon.paimon.combat.PaimonArenaController;
import com.github.prinevo.wrathofpaimon.paimon.combat.PaimonBlockBreaking;
import com.github.prinevo.wrathofpaimon.paimon.combat.PaimonCombatDirector;
import com.github.prinevo.wrathofpaimon.paimon.combat.PaimonEffects;
import com.github.prinevo.wrathofpaimon.paimon.combat.PaimonHazards;
import com.github.prinevo.wrathofpaimon.paimon.combat.PaimonHitboxes;
import com.github.prinevo.wrathofpaimon.paimon.combat.PaimonMobility;
import com.github.prinevo.wrathofpaimon.paimon.compat.AzazelCompat;
import com.github.prinevo.wrathofpaimon.paimon.frienddialogue.PaimonFriendDialogueServer;
import com.github.prinevo.wrathofpaimon.paimon.network.PaimonDialogueS2C;
import com.github.prinevo.wrathofpaimon.paimon.network.PaimonNetwork;
import com.github.prinevo.wrathofpaimon.paimon.realm.FallenRealm;
import com.github.prinevo.wrathofpaimon.paimon.realm.RealmController;
import com.github.prinevo.wrathofpaimon.paimon.spy.SpyQuest;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class PaimonEntity extends PathfinderMob implements GeoEntity {
    /**
     * Animation ids sent through animate(). Each value is used directly as an index into
     * ANIMATIONS, so the numbering must follow that array's order exactly (0 to 27, 28 entries).
     */
    public static final int IDLE = 0, SWIPE = 1, LUNGE = 2, FALL = 3, RISE = 4, CAST = 5, GUARD = 6, STAGGER = 7,
            FALLEN = 8, ROYAL_SLASH_A = 9, ROYAL_SLASH_B = 10, ROYAL_FINISHER = 11, RUSH_CHARGE = 12, RUSH = 13,
            FLIGHT_TAKEOFF = 14, AERIAL_CHARGE = 15, DIVE = 16, CAST_LIGHT = 17, CAST_HEAVY = 18, HORIZON_SLASH = 19,
            HALO_CAST = 20, SPEAR_CAST = 21, SLAM = 22, PHANTOM_CAST = 23, ULTIMATE_CAST = 24, RECOVERY = 25,
            PHASE2_AWAKEN = 26, FALLEN_SNAP = 27;
    /**
     * Holds the EncounterState ordinal; state() reads it back through EncounterState.decode.
     */
    private static final EntityDataAccessor<Integer> STATE = SynchedEntityData.defineId(PaimonEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ANIMATION = SynchedEntityData.defineId(PaimonEntity.class, EntityDataSerializers.INT);
    /**
     * Incremented by every animate() call so the client controller can tell a repeated request for
     * the same animation id apart from no change at all.
     */
    private static final EntityDataAccessor<Integer> ANIMATION_SERIAL = SynchedEntityData.defineId(PaimonEntity.class, EntityDataSerializers.INT);
    /**
     * Defaults to -1 in defineSynchedData, meaning no move id has been set yet.
     */
    private static final EntityDataAccessor<Integer> MOVE = SynchedEntityData.defineId(PaimonEntity.class, EntityDataSerializers.INT);
    /**
     * While true, getDefaultDimensions swaps to a 2.12-block cube, and onSyncedDataUpdated
     * refreshes the hitbox on each side when it flips.
     */
    private static final EntityDataAccessor<Boolean> FIREBALL = SynchedEntityData.defineId(PaimonEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> PHASED = SynchedEntityData.defineId(PaimonEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * True only while the phase-two death sequence runs; hurt() ignores all damage while it is
     * set.
     */
    private static final EntityDataAccessor<Boolean> DEATH_CUTSCENE = SynchedEntityData.defineId(PaimonEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Played instead of the idle loop when the synced animation is IDLE and the entity is moving
     * outside fallen and friendly states.
     */
    private static final RawAnimation WALK_ANIM = RawAnimation.begin().thenLoop("walk");
    /**
     * Indexed by the animation constants above. Entries built with thenPlayAndHold freeze on their
     * last frame until a new animation is sent, while thenLoop entries repeat.
     */
    private static final RawAnimation[] ANIMATIONS = {
            RawAnimation.begin().thenLoop("idle"), RawAnimation.begin().thenPlay("throwflame"),
            RawAnimation.begin().thenPlay("lunge"), RawAnimation.begin().thenPlayAndHold("fakedeath"),
            RawAnimation.begin().thenPlay("rise"), RawAnimation.begin().thenPlayAndHold("cast"),
            RawAnimation.begin().thenLoop("guard"), RawAnimation.begin().thenPlay("stagger"),
            RawAnimation.begin().thenLoop("fallen"), RawAnimation.begin().thenPlay("royal_slash_a"),
            RawAnimation.begin().thenPlay("royal_slash_b"), RawAnimation.begin().thenPlay("royal_finisher"),
            RawAnimation.begin().thenPlayAndHold("rush_charge"), RawAnimation.begin().thenLoop("rush"),
            RawAnimation.begin().thenPlay("flight_takeoff"), RawAnimation.begin().thenPlayAndHold("aerial_charge"),
            RawAnimation.begin().thenLoop("dive"), RawAnimation.begin().thenPlay("cast_light"),
            RawAnimation.begin().thenPlayAndHold("cast_heavy"), RawAnimation.begin().thenPlay("horizon_slash"),
            RawAnimation.begin().thenPlayAndHold("halo_cast"), RawAnimation.begin().thenPlayAndHold("spear_cast"),
            RawAnimation.begin().thenPlay("slam"), RawAnimation.begin().thenPlayAndHold("phantom_cast"),
            RawAnimation.begin().thenPlayAndHold("ultimate_cast"), RawAnimation.begin().thenPlay("recovery"),
            RawAnimation.begin().thenPlayAndHold("phase2_awaken"), RawAnimation.begin().thenPlay("fallen_snap")
    };

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Boss bar starts hidden; tick() shows it only in fighting states and updateBossViewers
     * decides who sees it.
     */
    private final ServerBossEvent bossBar = new ServerBossEvent(
            Component.translatable("entity.wrathofpaimon.paimon"), BossEvent.BossBarColor.RED,
            BossEvent.BossBarOverlay.PROGRESS);
    private final PaimonEffects effects = new PaimonEffects(this);
    private final PaimonHazards hazards = new PaimonHazards(this);
    private final PaimonCombatDirector director = new PaimonCombatDirector(this);
    private final PaimonMobility mobility = new PaimonMobility(this);
    private final PaimonArenaController arena = new PaimonArenaController(this);
    /**
     * UUIDs of players counted in the current encounter. Engage sets the co-op scale from this
     * set, and it limits retargeting and mercy-decision candidates. Combat, damage and viewer
     * updates add to it; it is persisted in NBT.
     */
    private final Set<UUID> participants = new HashSet<>();
    /**
     * Up to three recent sampled positions of the current target, oldest first, cleared whenever
     * the target UUID changes.
     */
    private final ArrayDeque<Vec3> footprints = new ArrayDeque<>();
    /**
     * footprintTarget records whose positions fill footprints; decisionOwner is the player whose
     * UUID must match for the mercy choice and who is watched during abandonment.
     */
    private UUID footprintTarget, decisionOwner;
    /**
     * home is the arena fallback centre and reset point, set on the first server tick and again on
     * engage or spare. decisionStart is the reference point used to measure how far the watched
     * player has walked away. The lunge pair is written only by rememberLunge.
     */
    private Vec3 home, decisionStart, lastLungeFrom, lastLungeTo;
    /**
     * stateTicks counts ticks since the last changeState. emptyTicks counts combat ticks with no
     * valid target. The dialogue pair tracks progress of the current line. animationSeen is the
     * client's last handled serial, starting at -1 so the first serial always forces a reset.
     * targetHoldTicks counts consecutive ticks on the same target.
     */
    private int stateTicks, emptyTicks, dialogueElapsed, dialogueDuration, animationSeen = -1, targetHoldTicks;
    /**
     * Mirrors cutscene progress to clients: death cutscene ticks while that runs, otherwise
     * stateTicks while reviving, else 0.
     */
    private static final EntityDataAccessor<Integer> VISUAL_SCENE_TICKS =
            SynchedEntityData.defineId(PaimonEntity.class, EntityDataSerializers.INT);
    /**
     * Zero means no death cutscene. die() starts it at 1 and deathCutsceneTick advances it to 258,
     * where the real death happens.
     */
    private int deathCutsceneTicks;
    /**
     * The source of the phase-two killing blow, kept so the real death after the cutscene reports
     * it.
     */
    private DamageSource pendingDeathSource;
    private String dialogueKey = "";
    /**
     * Damage taken while the director is recovering. It decays by 3 every 20 ticks, and reaching
     * 38 triggers a 28-tick stagger.
     */
    private float poise;
    /**
     * Health multiplier from co-op size, between 1 and 2.05; saved and clamped back into that
     * range on load.
     */
    private double encounterScale = 1.0;
    private UUID sparOpponent;
    /**
     * sparring makes the phase states run sparTick instead of combatTick; sparHard records which
     * spar variant was started.
     */
    private boolean sparring, sparHard;
    /**
     * A finish requested from outside is stored here and applied on the next sparTick after the
     * director has ticked.
     */
    private boolean sparFinishPending;
    private boolean sparFinishPlayerWon;

    /**
     * Marked persistent so it never despawns. The boss bar is configured for darkening, fog and
     * boss music but stays hidden until a fight begins.
     */
    public PaimonEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        setPersistenceRequired();
        xpReward = 70;
        bossBar.setVisible(false);
        bossBar.setDarkenScreen(true);
        bossBar.setCreateWorldFog(true);
        bossBar.setPlayBossMusic(true);
    }

    /**
     * Base attributes. The 400 max health and 0.2 speed are overwritten per encounter by engage,
     * the revival and the spar and debug paths, using encounterScale.
     */
    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 400).add(Attributes.MOVEMENT_SPEED, 0.2)
                .add(Attributes.ATTACK_DAMAGE, 9).add(Attributes.FOLLOW_RANGE, 170)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1).add(Attributes.ARMOR, 6);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(STATE, 0);
        builder.define(ANIMATION, 0);
        builder.define(ANIMATION_SERIAL, 0);
        builder.define(MOVE, -1);
        builder.define(FIREBALL, false);
        builder.define(PHASED, false);
        builder.define(DEATH_CUTSCENE, false);
        builder.define(VISUAL_SCENE_TICKS, 0);
    }

    /**
     * The only goal registered here is looking at players within 12 blocks; combat movement is
     * driven from tick() through the director and helpers.
     */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(5, new LookAtPlayerGoal(this, Player.class, 12));
    }

    public EncounterState state() {
        return EncounterState.decode(entityData.get(STATE));
    }

    public boolean secondPhase() {
        return state() == EncounterState.PHASE_TWO;
    }

    /**
     * Counts SPARING as friendly too, so the 28-tick rising transition after a spare already
     * blocks damage and movement.
     */
    public boolean friendly() {
        return state() == EncounterState.FRIENDLY || state() == EncounterState.SPARING;
    }

    public boolean fireball() {
        return entityData.get(FIREBALL);
    }

    public boolean phased() {
        return entityData.get(PHASED);
    }

    public boolean deathCutscene() {
        return entityData.get(DEATH_CUTSCENE);
    }

    public int moveId() {
        return entityData.get(MOVE);
    }

    /**
     * Casts the level to ServerLevel, so it is valid only on the server side; every caller in this
     * class reaches it through server-only paths.
     */
    public ServerLevel server() {
        return (ServerLevel) level();
    }

    public PaimonEffects effects() {
        return effects;
    }

    public PaimonHazards hazards() {
        return hazards;
    }

    public PaimonMobility mobility() {
        return mobility;
    }

    public PaimonArenaController arena() {
        return arena;
    }

    public int stateTicks() {
        return stateTicks;
    }

    public void setMove(int id) {
        entityData.set(MOVE, id);
    }

    /**
     * Picks a sound for slash, rush, phase-awaken and fall animations, then sets the synced id and
     * bumps ANIMATION_SERIAL. The bump lets the same id play again, for example two SWIPEs in a
     * row.
     */
    public void animate(int animation) {
        if (animation == SWIPE || animation == ROYAL_SLASH_A || animation == ROYAL_SLASH_B || animation == HORIZON_SLASH)
            WopAudio.play(this, "slash", 0.58F, 0.9F, 3);
        else if (animation == RUSH || animation == DIVE)
            WopAudio.play(this, "rush", 0.58F, 0.8F, 8);
        else if (animation == PHASE2_AWAKEN)
            WopAudio.play(this, "storm", 1.0F, 0.65F, 20);
        else if (animation == FALL || animation == FALLEN)
            WopAudio.play(this, "mob_death", 0.7F, 0.7F, 20);
        entityData.set(ANIMATION, animation);
        entityData.set(ANIMATION_SERIAL, entityData.get(ANIMATION_SERIAL) + 1);
    }

    public void setFireball(boolean value) {
        entityData.set(FIREBALL, value);
    }

    public void setPhased(boolean value) {
        entityData.set(PHASED, value);
    }

    /**
     * Inside the fallen realm the realm computes the centre from the current position. Elsewhere
     * it uses home, or the current position before home is first set.
     */
    public Vec3 arenaCenter() {
        return FallenRealm.contains(level()) ? FallenRealm.center(position()) : home == null ? position() : home;
    }

    public boolean isParticipant(UUID uuid) {
        return participants.contains(uuid);
    }

    /**
     * Converts a direction into a yaw and applies it to body, head and facing together. For
     * example (0,0,1) gives atan2(0,1) = 0 degrees, and (1,0,0) gives atan2(-1,0) = -90 degrees.
     */
    public void face(Vec3 direction) {
        float yaw = (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
        setYRot(yaw);
        yBodyRot = yaw;
        yHeadRot = yaw;
    }

    @Override public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override public boolean isPushable() {
        return false;
    }

    @Override public boolean canBeLeashed() {
        return false;
    }

    @Override public boolean canChangeDimensions(Level from, Level to) {
        return false;
    }

    /**
     * Only allows attacking while the state is a fighting one and the target passes
     * PaimonHitboxes.enemy.
     */
    @Override public boolean canAttack(LivingEntity entity) {
        return state().fighting() && PaimonHitboxes.enemy(entity);
    }

    @Override public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        // The fireball form uses a fixed 2.12 by 2.12 box; otherwise the registered entity size
        // applies.
        return fireball() ? EntityDimensions.scalable(2.12F, 2.12F) : super.getDefaultDimensions(pose);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Resizes the bounding box on whichever side sees FIREBALL change, so client and server
        // hitboxes stay in step.
        if (FIREBALL.equals(key)) refreshDimensions();
    }

    /**
     * Blocks steering input while fallen, reviving, friendly or while the director reports it is
     * busy. With gravity off the velocity is zeroed outright; otherwise super.travel(ZERO) still
     * lets gravity pull the entity down.
     */
    @Override
    public void travel(Vec3 input) {
        if (state().fallen() || state() == EncounterState.REVIVING || friendly() || director.busy()) {
            if (isNoGravity()) setDeltaMovement(Vec3.ZERO); else super.travel(Vec3.ZERO);
            return;
        }
        super.travel(input);
    }

    @Override
    public void tick() {
        // Gravity is restored before super.tick so a friendly boss left floating by combat falls
        // during this same tick.
        if (!level().isClientSide && state() == EncounterState.FRIENDLY) setNoGravity(false);
        super.tick();
        if (level().isClientSide || isRemoved()) return;
        // A true result means the realm controller handled this tick, so only the boss bar is
        // refreshed and the normal state logic is skipped.
        if (RealmController.tick(this)) {
            bossBar.setVisible(state().fighting());
            bossBar.setProgress(Math.max(0, Math.min(1, getHealth() / getMaxHealth())));
            return;
        }
        entityData.set(VISUAL_SCENE_TICKS,
                deathCutsceneTicks > 0 ? deathCutsceneTicks : state() == EncounterState.REVIVING ? stateTicks : 0);
        // The death cutscene replaces all other state logic. arena.tick is skipped on the tick the
        // cutscene completes, because deathCutsceneTick resets the counter to 0 then.
        if (deathCutsceneTicks > 0) {
            deathCutsceneTick();
            if (deathCutsceneTicks > 0) arena.tick();
            return;
        }
        if (isDeadOrDying()) return;
        stateTicks++;
        if (home == null) home = position();
        effects.tick();
        // Advances the current dialogue line so startSeenByPlayer can resend it to late viewers
        // with the right elapsed time.
        if (dialogueElapsed < dialogueDuration) {
            dialogueElapsed++;
            if (!dialogueKey.equals("wait") && dialogueElapsed % 8 == 0 && dialogueElapsed < Math.min(90, dialogueDuration)) {
            }
        }

        switch (state()) {
            case WAITING -> {
                // After a 30-tick settle, checks every 10 ticks for the nearest enemy player
                // within 52 blocks and engages only with line of sight.
                if (stateTicks > 30 && tickCount % 10 == 0) {
                    Player player = nearest(52);
                    if (player != null && hasLineOfSight(player)) engage(player);
                }
            }
            case PHASE_ONE, PHASE_TWO -> { if (sparring) sparTick(); else combatTick(); }
            // The fall animation plays for 54 ticks; then the boss lies fallen in MERCY, a
            // decision owner is chosen and offered the choice.
            case FALLING -> { if (stateTicks >= 54) { changeState(EncounterState.MERCY); animate(FALLEN); assignDecisionOwner(); offerDecision(); } }
            case MERCY -> mercyTick();
            case ABANDONED -> abandonmentTick();
            case REVIVING -> revivalTick();
            // After 28 ticks of rising, the spared boss becomes FRIENDLY at full health with AI
            // off and speaks the spared line.
            case SPARING -> { if (stateTicks >= 28) { changeState(EncounterState.FRIENDLY); setHealth(getMaxHealth()); animate(IDLE); setNoAi(true); say("spared", 90); } }
            // Friendly landing. Once grounded, the entity is frozen
            // with AI off. Otherwise AI stays on so physics runs, and the boss is pulled down.
            case FRIENDLY -> {
                setNoGravity(false);
                noPhysics = false;
                if (onGround()) {
                    setDeltaMovement(0, 0, 0);
                    setNoAi(true);
                    break;
                }
                setNoAi(false);
                getNavigation().stop();
                setTarget(null);
                double vy = getDeltaMovement().y;
                // Forces at least a 0.35 downward speed each tick: vy -0.1 becomes -0.35, while
                // -0.8 is kept. Horizontal drift is cut to 35 percent per tick.
                if (vy > -0.35) vy = -0.35;
                setDeltaMovement(getDeltaMovement().x * 0.35, vy, getDeltaMovement().z * 0.35);
            }
            default -> {
            }
        }
        arena.tick();
        bossBar.setVisible(state().fighting());
        // Health fraction clamped to 0..1, since custom health changes could briefly push it
        // outside the bar's range.
        bossBar.setProgress(Math.max(0, Math.min(1, getHealth() / getMaxHealth())));
    }

    /**
     * Starts phase one. Everyone within the inflated 30-block box who passes the enemy check
     * joins, plus the triggering player. The scale counts at most four players: three players give
     * 1 + 0.35 * 2 = 1.7, or 680 max health, and six are capped at 2.05, or 820.
     */
    private void engage(Player player) {
        setNoAi(false);
        director.reset();
        participants.clear();
        for (Player p : level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(30), PaimonHitboxes::enemy))
            participants.add(p.getUUID());
        participants.add(player.getUUID());
        home = position();
        encounterScale = 1 + 0.35 * Math.max(0, Math.min(4, participants.size()) - 1);
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(400 * encounterScale);
        setHealth(getMaxHealth());
        changeState(EncounterState.PHASE_ONE);
        bossBar.setColor(BossEvent.BossBarColor.YELLOW);
        setTarget(player);
        director.grace(24);
        updateBossViewers();
    }

    /**
     * In the realm the realm controller supplies the target; elsewhere the nearest enemy within
     * 156 blocks. A target farther than 180 blocks from the arena centre counts as none.
     */
    private void combatTick() {
        Player nearest = FallenRealm.contains(level()) ? RealmController.combatTarget(this) : nearest(156);
        if (nearest == null || nearest.position().distanceToSqr(arenaCenter()) > 180 * 180) {
            // The post-increment makes clearCombat run only on the first empty tick. The encounter
            // fully resets after 400 consecutive empty ticks, 20 seconds at 20 ticks per second.
            if (emptyTicks++ == 0) clearCombat();
            if (emptyTicks >= 400) resetEncounter();
            return;
        }
        // When a target reappears after an empty spell, the director gets a 35-tick grace before
        // acting.
        if (emptyTicks > 0) director.grace(35);
        emptyTicks = 0;
        // The current target is kept while it is an enemy player within 150 blocks, and
        // targetHoldTicks measures how long. Otherwise the nearest player takes over and the
        // counter restarts.
        if (getTarget() instanceof Player p && PaimonHitboxes.enemy(p) && distanceToSqr(getTarget()) <= 150 * 150)
            targetHoldTicks++;
        else {
            setTarget(nearest);
            targetHoldTicks = 0;
        }
        participants.add(nearest.getUUID());
        if (tickCount % 80 == 0 && participants.size() > 1) retargetCoop();
        if (tickCount % 20 == 0) updateBossViewers();
        // Samples the target every 12 ticks. A point is added only if it lies more than sqrt(0.6),
        // about 0.77 blocks, from the last sample, and only the newest three are kept.
        if (tickCount % 12 == 0 && getTarget() != null) {
            UUID uuid = getTarget().getUUID();
            if (!uuid.equals(footprintTarget)) {
                footprints.clear();
                footprintTarget = uuid;
            }
            Vec3 point = getTarget().position();
            if (footprints.isEmpty() || footprints.peekLast().distanceToSqr(point) > 0.6) footprints.addLast(point);
            while (footprints.size() > 3) footprints.removeFirst();
        }
        if (tickCount % 20 == 0) poise = Math.max(0, poise - 3);
        director.tick();
        // Hazards tick only if the state is still a fighting one after the director's tick.
        if (state().fighting()) hazards.tick();
    }

    /**
     * Candidates are participants with line of sight inside a 158-block box, sorted nearest first.
     * A switch happens only when there is no target, the target is more than 14 blocks away, or it
     * has been held over 160 ticks. In the last case the nearest other player is preferred,
     * falling back to the nearest overall, which may be the current target if it is the only
     * option.
     */
    private void retargetCoop() {
        LivingEntity current = getTarget();
        List<Player> options = level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(158),
                player -> PaimonHitboxes.enemy(player) && participants.contains(player.getUUID()) && hasLineOfSight(player));
        if (options.isEmpty()) return;
        options.sort(Comparator.comparingDouble(this::distanceToSqr));
        Player best = options.get(0);
        if (current == null || distanceTo(current) > 14 || targetHoldTicks > 160) {
            if (targetHoldTicks > 160)
                best = options.stream().filter(player -> player != current)
                        .min(Comparator.comparingDouble(this::distanceToSqr)).orElse(best);
            setTarget(best);
            targetHoldTicks = 0;
        }
    }

    /**
     * Walks every player in this level: enemies within 170 blocks see the bar and become
     * participants, and all others are removed from it.
     */
    private void updateBossViewers() {
        for (ServerPlayer player : server().players()) {
            if (PaimonHitboxes.enemy(player) && player.distanceToSqr(this) < 170 * 170) {
                bossBar.addPlayer(player);
                participants.add(player.getUUID());
            } else bossBar.removePlayer(player);
        }
    }

    /**
     * The entity query uses an inflated box, so the stream filters again to a true sphere of the
     * given radius before picking the closest.
     */
    @Nullable
    private Player nearest(double radius) {
        return level().getEntitiesOfClass(Player.class,
                        getBoundingBox().inflate(radius), PaimonHitboxes::enemy).stream()
                .filter(p -> distanceToSqr(p) <= radius * radius)
                .min(Comparator.comparingDouble(this::distanceToSqr)).orElse(null);
    }

    /**
     * Every state change restarts stateTicks at zero, which all the timed per-state scripts
     * measure from, and re-syncs the arena on the server.
     */
    private void changeState(EncounterState state) {
        entityData.set(STATE, state.ordinal());
        stateTicks = 0;
        if (!level().isClientSide) arena.sync();
    }

    /**
     * Stops any running move, hazards, effects, movement, targeting and visual flags, and empties
     * poise; shared by death, mercy, spar and reset paths.
     */
    private void clearCombat() {
        director.cancel();
        hazards.clear();
        effects.clear();
        getNavigation().stop();
        setDeltaMovement(Vec3.ZERO);
        setFireball(false);
        setPhased(false);
        setNoGravity(false);
        setTarget(null);
        poise = 0;
    }

    /**
     * Checks run in a fixed order: realm lock, client side, spar cap, cutscene, generic kill, then
     * immunities. GENERIC_KILL skips the later immunities and the director intercept but not the
     * earlier checks.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (!level().isClientSide && RealmController.locked(this)) return false;
        if (level().isClientSide) return false;
        // A spar hit that would leave at most 1 health ends the spar as a player win instead. With
        // 10 health a 9-damage hit qualifies, since 9 >= 10 - 1.
        if (sparring && amount >= Math.max(0F, getHealth() - 1F)) {
            setHealth(1F);
            finishFriendlySpar(true);
            return false;
        }
        if (deathCutscene()) return false;
        if (source.is(DamageTypes.GENERIC_KILL)) return super.hurt(source, amount);
        if (friendly() || state().fallen() || state() == EncounterState.REVIVING || source.is(DamageTypeTags.IS_FIRE))
            return false;
        // Hitting a waiting boss starts the fight with the attacker, then lets the same hit land.
        if (state() == EncounterState.WAITING && source.getEntity() instanceof Player player
                && PaimonHitboxes.enemy(player)) engage(player);
        // Only direct attacks, where the attacker is also the direct entity, can be cancelled by
        // the director's intercept.
        if (source.getDirectEntity() == source.getEntity() && source.getEntity() instanceof LivingEntity attacker
                && director.intercept(attacker, amount)) return false;
        float before = getHealth();
        boolean damaged = super.hurt(source, amount);
        if (damaged && state().fighting() && source.getEntity() instanceof Player player) {
            participants.add(player.getUUID());
            // Poise counts actual health lost, not the raw amount, and only from direct player
            // hits during director recovery. Dropping from 300 to 288 adds 12, and 38 in total
            // staggers for 28 ticks.
            if (director.recovering() && source.getDirectEntity() == player) {
                poise += Math.max(0F, before - getHealth());
                if (poise >= 38) stagger(28);
            }
        }
        return damaged;
    }

    @Override
    public void die(DamageSource source) {
        // A true result from the realm controller cancels this death entirely.
        if (!level().isClientSide && RealmController.preventPrematureDeath(this, source)) return;
        if (!level().isClientSide && sparring) {
            finishFriendlySpar(true);
            return;
        }
        // A phase-one death is turned into the FALLING script at 1 health, with the killer as the
        // provisional decision owner. Generic kills and void deaths bypass this and die for real.
        if (!level().isClientSide && state() == EncounterState.PHASE_ONE
                && !source.is(DamageTypes.GENERIC_KILL) && !source.is(DamageTypes.FELL_OUT_OF_WORLD)) {
            clearCombat();
            setHealth(1);
            changeState(EncounterState.FALLING);
            animate(FALL);
            bossBar.removeAllPlayers();
            if (source.getEntity() instanceof Player player) decisionOwner = player.getUUID();
            AzazelCompat.play(server(), position(), "azazel_damage1",
                    SoundEvents.WITHER_HURT, 0.9F, 0.65F);
            return;
        }
        // A phase-two death starts the cutscene at 1 health with AI off and saves the source for
        // the final death at tick 258.
        if (!level().isClientSide && state() == EncounterState.PHASE_TWO && !deathCutscene()
                && !source.is(DamageTypes.GENERIC_KILL) && !source.is(DamageTypes.FELL_OUT_OF_WORLD)) {
            clearCombat();
            setHealth(1);
            pendingDeathSource = source;
            deathCutsceneTicks = 1;
            entityData.set(DEATH_CUTSCENE, true);
            setNoAi(true);
            setInvisible(false);
            getNavigation().stop();
            setDeltaMovement(Vec3.ZERO);
            bossBar.removeAllPlayers();
            animate(STAGGER);
            AzazelCompat.play(server(), position(), "azazel_damage1",
                    SoundEvents.WITHER_HURT, 0.92F, 0.56F);
            return;
        }
        if (!level().isClientSide) {
            clearCombat();
            arena.end();
            bossBar.removeAllPlayers();
            animate(FALL);
        }
        super.die(source);
        // SpyQuest is told only when super.die actually marked the entity dead.
        if (dead) SpyQuest.onFinalDeath(this, source);
    }

    /**
     * Ignored unless fighting and not locked by the realm; clears active hazards and effects
     * before the director staggers, and empties poise.
     */
    public void stagger(int ticks) {
        if (!level().isClientSide && RealmController.locked(this)) return;
        if (!state().fighting()) return;
        hazards.clear();
        effects.clear();
        director.stagger(ticks);
        poise = 0;
        AzazelCompat.play(server(), position(), "defence",
                SoundEvents.SHIELD_BREAK, 0.8F, 1.2F);
    }

    /**
     * Reacts only to healing seen within 18 blocks with line of sight during a fight.
     */
    public void noticeHealing(Player player) {
        if (state().fighting() && distanceToSqr(player) < 18 * 18 && hasLineOfSight(player))
            director.noticedHealing();
    }

    /**
     * Keeps the current owner while it is an enemy within 12 blocks (144 = 12 squared). Otherwise
     * it picks the nearest participant inside a 12-block box, or null if there is none.
     */
    private void assignDecisionOwner() {
        Player existing = decisionOwner == null ? null : level().getPlayerByUUID(decisionOwner);
        if (existing != null && PaimonHitboxes.enemy(existing) && distanceToSqr(existing) < 144) return;
        Player closest = level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(12),
                        p -> PaimonHitboxes.enemy(p) && participants.contains(p.getUUID())).stream()
                .min(Comparator.comparingDouble(this::distanceToSqr)).orElse(null);
        decisionOwner = closest == null ? null : closest.getUUID();
    }

    /**
     * Sends the mercy prompt with the choice flag set, lasting 240 ticks, only to the decision
     * owner.
     */
    private void offerDecision() {
        if (decisionOwner != null && level().getPlayerByUUID(decisionOwner) instanceof ServerPlayer player)
            PaimonNetwork.send(player, dialoguePacket("mercy", 240, 0, true));
    }

    /**
     * Runs every 20 ticks and re-offers the choice whenever ownership moves to a new player. With
     * no owner nearby, the nearest participant inside a 48-block box who is at least 30 blocks
     * away (900 squared) has walked off. That player is treated as abandoning the boss and becomes
     * the watched owner.
     */
    private void mercyTick() {
        if (stateTicks % 20 != 0) return;
        UUID old = decisionOwner;
        assignDecisionOwner();
        if (decisionOwner != null && !decisionOwner.equals(old)) offerDecision();
        if (decisionOwner == null) {
            Player witness = level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(48),
                    p -> PaimonHitboxes.enemy(p) && participants.contains(p.getUUID())).stream()
                    .min(Comparator.comparingDouble(this::distanceToSqr)).orElse(null);
            if (witness != null && distanceToSqr(witness) >= 900) {
                decisionOwner = witness.getUUID();
                decisionStart = position();
                changeState(EncounterState.ABANDONED);
                if (witness instanceof ServerPlayer spyWitness)
                    SpyQuest.onMercyChosen(this, spyWitness, false);
            }
        }
    }

    /**
     * CombatMath.mayChoose gets every eligibility fact at once; a refusal changes nothing. Sparing
     * rises into SPARING at this spot, while abandoning starts ABANDONED with the distance
     * measured from the chooser's position.
     */
    public boolean chooseMercy(ServerPlayer player, boolean spare) {
        if (!CombatMath.mayChoose(state(), participants.contains(player.getUUID()),
                player.getUUID().equals(decisionOwner), player.isAlive(),
                !player.isCreative() && !player.isSpectator(), distanceToSqr(player),
                hasLineOfSight(player))) return false;
        clearCombat();
        bossBar.removeAllPlayers();
        if (spare) {
            home = position();
            changeState(EncounterState.SPARING);
            animate(RISE);
            say("helped", 65);
        } else {
            decisionStart = player.position();
            changeState(EncounterState.ABANDONED);
            animate(FALLEN);
            say("abandoned", 65);
        }
        // The chooser gets the reply line directly in addition to the broadcast from say().
        PaimonNetwork.send(player, dialoguePacket(spare ? "helped" : "abandoned", 65, 0, false));
        SpyQuest.onMercyChosen(this, player, spare);
        return true;
    }

    /**
     * Checks every 5 ticks after a 30-tick delay. If the watched player is gone, the nearest
     * participant within a 32-block box takes over and the distance reference restarts at that
     * player's position.
     */
    private void abandonmentTick() {
        if (stateTicks < 30 || stateTicks % 5 != 0) return;
        Player witness = decisionOwner == null ? null : level().getPlayerByUUID(decisionOwner);
        if (witness == null || !PaimonHitboxes.enemy(witness)) {
            Player replacement = level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(32),
                    p -> PaimonHitboxes.enemy(p) && participants.contains(p.getUUID())).stream()
                    .min(Comparator.comparingDouble(this::distanceToSqr)).orElse(null);
            if (replacement != null) {
                decisionOwner = replacement.getUUID();
                decisionStart = replacement.position();
            }
            return;
        }
        if (decisionStart == null) decisionStart = position();
        // CombatMath.leftCorpse receives the squared distance to the boss and the squared distance
        // walked since decisionStart; when it agrees, the revival begins.
        if (CombatMath.leftCorpse(distanceToSqr(witness), witness.position().distanceToSqr(decisionStart)))
            changeState(EncounterState.REVIVING);
    }

    /**
     * A fixed timeline keyed on stateTicks, with lines, sounds and animations at set ticks. At
     * tick 600 the boss enters phase two with 500 times the scale in health, so a scale of 1.35
     * gives 675, and speed 0.23.
     */
    private void revivalTick() {
        getNavigation().stop();
        setDeltaMovement(Vec3.ZERO);
        setNoAi(true);
        if (stateTicks == 14) say("wait", 58);
        if (stateTicks == 24) AzazelCompat.play(server(), position(), "azazel_pray",
                SoundEvents.BEACON_AMBIENT, 0.74F, 0.34F);
        if (stateTicks == 96) say("awakening_one", 72);
        if (stateTicks == 118) AzazelCompat.play(server(), position(), "fireball",
                SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.78F, 0.48F);
        if (stateTicks == 170) animate(RISE);
        if (stateTicks == 218) animate(PHASE2_AWAKEN);
        if (stateTicks == 230) say("awakening_two", 74);
        if (stateTicks == 252) AzazelCompat.play(server(), position(), "azazel_phase",
                SoundEvents.END_PORTAL_SPAWN, 0.74F, 0.6F);
        if (stateTicks == 366) AzazelCompat.play(server(), position(), "azazel_phase",
                SoundEvents.WITHER_SPAWN, 0.76F, 0.68F);
        if (stateTicks == 420) say("awakening_three", 72);
        if (stateTicks == 445) AzazelCompat.play(server(), position(), "fireball",
                SoundEvents.LIGHTNING_BOLT_THUNDER, 0.72F, 0.54F);
        if (stateTicks == 510) say("awakening_four", 76);
        if (stateTicks == 548) AzazelCompat.play(server(), position(), "azazel_phase",
                SoundEvents.WITHER_SPAWN, 0.88F, 0.82F);
        if (stateTicks == 580) AzazelCompat.play(server(), position(), "fireball",
                SoundEvents.LIGHTNING_BOLT_THUNDER, 1.0F, 0.48F);
        if (stateTicks < 600) return;
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(500 * encounterScale);
        setHealth(getMaxHealth());
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.23);
        setNoAi(false);
        setInvisible(false);
        changeState(EncounterState.PHASE_TWO);
        animate(IDLE);
        bossBar.setName(Component.translatable("entity.wrathofpaimon.paimon.phase_two"));
        bossBar.setColor(BossEvent.BossBarColor.PURPLE);
        Player player = nearest(40);
        setTarget(player);
        director.phaseTwoOpener();
        updateBossViewers();
    }

    /**
     * The counter is incremented before the checks, so the first run after die() sees 2. From 82
     * to 173 the entity flickers in 5-tick blocks (85/5 = 17 is odd, so visible; 90/5 = 18 is
     * even, so invisible), and from 174 to 229 in 2-tick blocks. It stays invisible from 230.
     */
    private void deathCutsceneTick() {
        deathCutsceneTicks++;
        getNavigation().stop();
        setDeltaMovement(Vec3.ZERO);
        setTarget(null);
        bossBar.removeAllPlayers();
        if (deathCutsceneTicks == 2) say("death_one", 70);
        if (deathCutsceneTicks == 42) animate(STAGGER);
        if (deathCutsceneTicks == 70) say("death_two", 70);
        if (deathCutsceneTicks == 82) {
            AzazelCompat.play(server(), position(), "azazel_pray",
                    SoundEvents.BEACON_DEACTIVATE, 0.82F, 0.46F);
        }
        if (deathCutsceneTicks == 112) animate(STAGGER);
        if (deathCutsceneTicks == 134) say("death_three", 72);
        if (deathCutsceneTicks == 154) {
            AzazelCompat.play(server(), position(), "azazel_phase",
                    SoundEvents.END_PORTAL_SPAWN, 0.82F, 0.54F);
        }
        if (deathCutsceneTicks >= 82 && deathCutsceneTicks < 174) setInvisible((deathCutsceneTicks / 5 & 1) == 0);
        else if (deathCutsceneTicks >= 174 && deathCutsceneTicks < 230) {
            setInvisible((deathCutsceneTicks / 2 & 1) == 0);
        }
        else if (deathCutsceneTicks < 230) setInvisible(false);
        if (deathCutsceneTicks == 174) animate(FALL);
        if (deathCutsceneTicks == 192) {
            AzazelCompat.play(server(), position(), "azazel_phase",
                    SoundEvents.WITHER_SPAWN, 0.92F, 0.4F);
        }
        if (deathCutsceneTicks == 230) {
            setInvisible(true);
            AzazelCompat.play(server(), position(), "fireball",
                    SoundEvents.GENERIC_EXPLODE.value(), 1F, 0.4F);
            AzazelCompat.play(server(), position(), "azazel_phase",
                    SoundEvents.LIGHTNING_BOLT_THUNDER, 1F, 0.52F);
        }
        if (deathCutsceneTicks < 258) return;
        // If the realm controller takes over the death, the counter stays at or past 258, so this
        // check repeats on the next tick.
        if (RealmController.completeDeath(this, pendingDeathSource)) return;
        // Falls back to a generic damage source if no killing source was stored.
        DamageSource finalSource = pendingDeathSource != null ? pendingDeathSource
                : level().damageSources().generic();
        pendingDeathSource = null;
        deathCutsceneTicks = 0;
        entityData.set(DEATH_CUTSCENE, false);
        setInvisible(false);
        setNoAi(false);
        setNoGravity(false);
        arena.end();
        setHealth(0);
        super.die(finalSource);
        if (dead) SpyQuest.onFinalDeath(this, finalSource);
    }

    /**
     * Returns the boss to a fresh waiting state with base stats and clears the stored realm flags.
     * It moves back to home only if that chunk is loaded and the bounding box fits there without
     * collision.
     */
    private void resetEncounter() {
        getPersistentData().remove("WopFallenSnapUsed");
        getPersistentData().remove("WopFallenVictor");
        deathCutsceneTicks = 0;
        pendingDeathSource = null;
        entityData.set(DEATH_CUTSCENE, false);
        setInvisible(false);
        clearCombat();
        director.reset();
        changeState(EncounterState.WAITING);
        animate(IDLE);
        participants.clear();
        decisionOwner = null;
        decisionStart = null;
        footprints.clear();
        encounterScale = 1;
        emptyTicks = 0;
        bossBar.removeAllPlayers();
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(400);
        setHealth(getMaxHealth());
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.2);
        bossBar.setName(Component.translatable("entity.wrathofpaimon.paimon"));
        bossBar.setColor(BossEvent.BossBarColor.YELLOW);
        arena.debug(-1);
        if (home != null && level().hasChunkAt(BlockPos.containing(home)) &&
                level().noCollision(this, getBoundingBox().move(home.subtract(position()))))
            setPos(home);
    }

    /**
     * Stores the line and its length so viewers who start tracking mid-line get it resent with the
     * elapsed time.
     */
    public void say(String key, int ticks) {
        dialogueKey = key;
        dialogueDuration = ticks;
        dialogueElapsed = 0;
        PaimonNetwork.tracking(this, dialoguePacket(key, ticks, 0, false));
    }

    private PaimonDialogueS2C dialoguePacket(String key, int ticks, int elapsed, boolean choice) {
        return new PaimonDialogueS2C(level().dimension().location(), getId(), getUUID(), key, ticks, elapsed, choice);
    }

    /**
     * Friendly bosses open the friend dialogue. In MERCY, interacting re-evaluates ownership and
     * either re-sends the prompt to the owner or tells anyone else that another player decides.
     */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (state() == EncounterState.FRIENDLY && !level().isClientSide
                && player instanceof ServerPlayer serverPlayer) {
            PaimonFriendDialogueServer.open(this, serverPlayer);
            return InteractionResult.CONSUME;
        }
        if (state() == EncounterState.MERCY && !level().isClientSide && player instanceof ServerPlayer serverPlayer) {
            assignDecisionOwner();
            if (player.getUUID().equals(decisionOwner)) offerDecision();
            else serverPlayer.displayClientMessage(Component.translatable("dialogue.wrathofpaimon.paimon.other_decider"), true);
            return InteractionResult.CONSUME;
        }
        return super.mobInteract(player, hand);
    }

    /**
     * Brings a new viewer up to date: effects and arena state, the boss bar if fighting and the
     * player is an enemy, and any dialogue line still playing.
     */
    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        effects.sync(player);
        arena.sync(player);
        if (state().fighting() && PaimonHitboxes.enemy(player)) bossBar.addPlayer(player);
        if (dialogueElapsed < dialogueDuration)
            PaimonNetwork.send(player, dialoguePacket(dialogueKey, dialogueDuration, dialogueElapsed, false));
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bossBar.removePlayer(player);
    }

    /**
     * Server-side cleanup of hazards, effects, arena and boss bar before any removal, including
     * unloads.
     */
    @Override
    public void remove(Entity.RemovalReason reason) {
        if (!level().isClientSide) {
            hazards.clear();
            effects.clear();
            arena.end();
            bossBar.removeAllPlayers();
        }
        super.remove(reason);
    }

    /**
     * Returns a copy of the recent positions. With none recorded it gives one point: the target's
     * position, or 5 blocks ahead along the look direction if there is no target.
     */
    public List<Vec3> targetFootprints() {
        if (footprints.isEmpty())
            return List.of(getTarget() == null ? position().add(getLookAngle().scale(5)) : getTarget().position());
        return new ArrayList<>(footprints);
    }

    public void rememberLunge(Vec3 from, Vec3 to) {
        lastLungeFrom = from;
        lastLungeTo = to;
    }

    /**
     * Allowed only on the server from FRIENDLY, not already sparring, with a living player within
     * 16 blocks. A hard spar uses phase-two stats and opener, and a normal one uses phase-one
     * stats with a 20-tick grace. The opponent becomes the only participant.
     */
    public boolean startFriendlySpar(ServerPlayer player, boolean hard) {
        if (level().isClientSide || state() != EncounterState.FRIENDLY || sparring || player == null || !player.isAlive())
            return false;
        if (distanceToSqr(player) > 16 * 16) return false;
        clearCombat();
        director.reset();
        participants.clear();
        participants.add(player.getUUID());
        sparOpponent = player.getUUID();
        sparring = true;
        sparHard = hard;
        sparFinishPending = false;
        sparFinishPlayerWon = false;
        setNoAi(false);
        bossBar.setVisible(true);
        bossBar.setName(Component.literal(hard ? "Paimon - Hard Spar" : "Paimon - Spar"));
        bossBar.setColor(hard ? BossEvent.BossBarColor.PURPLE : BossEvent.BossBarColor.YELLOW);
        if (hard) {
            getAttribute(Attributes.MAX_HEALTH).setBaseValue(500 * encounterScale);
            setHealth(getMaxHealth());
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.23);
            changeState(EncounterState.PHASE_TWO);
            animate(IDLE);
            setTarget(player);
            director.phaseTwoOpener();
        } else {
            getAttribute(Attributes.MAX_HEALTH).setBaseValue(400 * encounterScale);
            setHealth(getMaxHealth());
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.2);
            changeState(EncounterState.PHASE_ONE);
            animate(IDLE);
            setTarget(player);
            director.grace(20);
        }
        bossBar.addPlayer(player);
        return true;
    }

    /**
     * The spar ends as a player loss if the opponent is missing, dead, a spectator or more than 80
     * blocks away. The participant set is rebuilt each tick so only the opponent counts.
     */
    private void sparTick() {
        Player player = sparOpponent == null ? null : server().getPlayerByUUID(sparOpponent);
        if (player == null || !player.isAlive() || player.isSpectator() || distanceToSqr(player) > 80 * 80) {
            finishFriendlySpar(false);
            return;
        }
        if (getTarget() != player) setTarget(player);
        participants.clear();
        participants.add(player.getUUID());
        if (player instanceof ServerPlayer serverPlayer) bossBar.addPlayer(serverPlayer);
        bossBar.setVisible(true);
        bossBar.setProgress(Math.max(0, Math.min(1, getHealth() / getMaxHealth())));
        if (tickCount % 20 == 0) poise = Math.max(0, poise - 3);
        director.tick();
        // The flags are copied before clearing because finishFriendlySpar also resets them.
        if (sparFinishPending) {
            boolean playerWon = sparFinishPlayerWon;
            sparFinishPending = false;
            sparFinishPlayerWon = false;
            finishFriendlySpar(playerWon);
            return;
        }
        if (sparring) hazards.tick();
    }

    public boolean isSparringWith(Player player) {
        return sparring && player != null && sparOpponent != null && sparOpponent.equals(player.getUUID());
    }

    /**
     * Defers the finish to the next sparTick, where it is applied after the director's tick.
     */
    public void requestFriendlySparFinish(boolean playerWon) {
        if (!sparring) return;
        sparFinishPending = true;
        sparFinishPlayerWon = playerWon;
    }

    /**
     * Returns to FRIENDLY with phase-one stats at full health. If airborne, AI stays on with a
     * downward speed of at least 0.22 so the FRIENDLY handler can land it; on the ground it
     * freezes with AI off. Fall distance is zeroed, so the drop does not hurt.
     */
    public void finishFriendlySpar(boolean playerWon) {
        if (!sparring) return;
        Player player = sparOpponent == null ? null : server().getPlayerByUUID(sparOpponent);
        sparring = false;
        sparHard = false;
        sparOpponent = null;
        sparFinishPending = false;
        sparFinishPlayerWon = false;
        sparFinishPending = false;
        sparFinishPlayerWon = false;
        sparFinishPending = false;
        sparFinishPlayerWon = false;
        clearCombat();
        director.reset();
        bossBar.removeAllPlayers();
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(400 * encounterScale);
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.2);
        setHealth(getMaxHealth());
        changeState(EncounterState.FRIENDLY);
        animate(IDLE);
        setNoGravity(false);
        noPhysics = false;
        getNavigation().stop();
        setTarget(null);
        if (!onGround()) {
            setNoAi(false);
            setDeltaMovement(0, Math.min(getDeltaMovement().y, -0.22), 0);
        } else {
            setDeltaMovement(0, 0, 0);
            setNoAi(true);
        }
        fallDistance = 0;
        if (player != null) {
            String key = playerWon ? "dialogue.wrathofpaimon.friend.spar.player_win"
                    : "dialogue.wrathofpaimon.friend.spar.paimon_win";
            player.displayClientMessage(Component.translatable(key), false);
        }
    }

    /**
     * Starts a chosen move against the nearest player within 30 blocks, engaging first if needed.
     * Moves with a phase above 0 force phase-two stats before starting.
     */
    public void debugAttack(MoveId id) {
        Player player = nearest(30);
        if (player == null) return;
        if (!state().fighting()) engage(player);
        if (id.phase > 0 && !secondPhase()) {
            changeState(EncounterState.PHASE_TWO);
            getAttribute(Attributes.MAX_HEALTH).setBaseValue(500 * encounterScale);
            setHealth(getMaxHealth());
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.23);
            bossBar.setColor(BossEvent.BossBarColor.PURPLE);
            bossBar.setName(Component.translatable("entity.wrathofpaimon.paimon.phase_two"));
        }
        clearCombat();
        setTarget(player);
        director.start(id);
    }

    /**
     * Forces phase 2 when given 2 and phase one for any other value, with the matching stats, bar
     * and opener.
     */
    public void debugPhase(int phase) {
        Player player = nearest(40);
        if (player == null) return;
        if (!state().fighting()) engage(player);
        clearCombat();
        setTarget(player);
        if (phase == 2) {
            changeState(EncounterState.PHASE_TWO);
            getAttribute(Attributes.MAX_HEALTH).setBaseValue(500 * encounterScale);
            setHealth(getMaxHealth());
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.23);
            bossBar.setColor(BossEvent.BossBarColor.PURPLE);
            bossBar.setName(Component.translatable("entity.wrathofpaimon.paimon.phase_two"));
            director.phaseTwoOpener();
        } else {
            changeState(EncounterState.PHASE_ONE);
            getAttribute(Attributes.MAX_HEALTH).setBaseValue(400 * encounterScale);
            setHealth(getMaxHealth());
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.2);
            bossBar.setColor(BossEvent.BossBarColor.YELLOW);
            bossBar.setName(Component.translatable("entity.wrathofpaimon.paimon"));
            director.grace(10);
        }
        updateBossViewers();
    }

    /**
     * Skips straight to MERCY at 1 health with the nearest player within 30 blocks as decision
     * owner.
     */
    public void debugMercy() {
        Player player = nearest(30);
        if (player == null) return;
        if (!state().fighting()) engage(player);
        participants.add(player.getUUID());
        decisionOwner = player.getUUID();
        clearCombat();
        setHealth(1);
        changeState(EncounterState.MERCY);
        animate(FALLEN);
        offerDecision();
    }

    public void debugReset() {
        resetEncounter();
        arena.debug(-1);
    }

    public void debugArena(int stage) {
        arena.debug(stage);
    }

    /**
     * Client animation driver with a 3-tick transition. A new serial forces a restart even when
     * the id is unchanged. The id is clamped into the array range, so an out-of-range value shows
     * the first or last entry.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "body", 3, event -> {
            int serial = entityData.get(ANIMATION_SERIAL);
            if (animationSeen != serial) {
                animationSeen = serial;
                event.getController().forceAnimationReset();
            }
            int animation = entityData.get(ANIMATION);
            if (animation == IDLE && event.isMoving() && !state().fallen() && !friendly())
                return event.setAndContinue(WALK_ANIM);
            return event.setAndContinue(ANIMATIONS[Math.max(0, Math.min(ANIMATIONS.length - 1, animation))]);
        }));
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }

    /**
     * A spar in progress is saved as FRIENDLY, so reloading never resumes the spar as a real
     * fight.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("PaimonState", sparring ? EncounterState.FRIENDLY.ordinal() : state().ordinal());
        tag.putInt("PaimonStateTicks", stateTicks);
        tag.putDouble("PaimonCoopScale", encounterScale);
        tag.putString("PaimonDialogue", dialogueKey);
        tag.putInt("PaimonDialogueAge", dialogueElapsed);
        tag.putInt("PaimonDialogueDuration", dialogueDuration);
        if (decisionOwner != null) tag.putUUID("PaimonDecisionOwner", decisionOwner);
        saveVector(tag, "PaimonHome", home);
        saveVector(tag, "PaimonDecisionStart", decisionStart);
        ListTag members = new ListTag();
        for (UUID uuid : participants) members.add(NbtUtils.createUUID(uuid));
        tag.put("PaimonParticipants", members);
    }

    /**
     * Restores the persisted encounter fields and clears the transient ones; a death cutscene in
     * progress is not resumed.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        entityData.set(STATE, EncounterState.decode(tag.getInt("PaimonState")).ordinal());
        stateTicks = Math.max(0, tag.getInt("PaimonStateTicks"));
        // Clamps the scale back to 1..2.05; a missing tag reads as 0 and becomes 1.
        encounterScale = Math.max(1, Math.min(2.05, tag.getDouble("PaimonCoopScale")));
        decisionOwner = tag.hasUUID("PaimonDecisionOwner") ? tag.getUUID("PaimonDecisionOwner") : null;
        home = loadVector(tag, "PaimonHome");
        decisionStart = loadVector(tag, "PaimonDecisionStart");
        dialogueKey = tag.getString("PaimonDialogue");
        dialogueElapsed = tag.getInt("PaimonDialogueAge");
        dialogueDuration = tag.getInt("PaimonDialogueDuration");
        participants.clear();
        // NBT type 11 is the int-array tag that NbtUtils uses to store UUIDs.
        for (Tag value : tag.getList("PaimonParticipants", 11))
            participants.add(NbtUtils.loadUUID(value));
        entityData.set(DEATH_CUTSCENE, false);
        deathCutsceneTicks = 0;
        pendingDeathSource = null;
        setInvisible(false);
        setFireball(false);
        setPhased(false);
        setNoGravity(false);
        setDeltaMovement(Vec3.ZERO);
        director.grace(24);
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(secondPhase() ? 0.23 : 0.2);
        // Picks a resting pose for the loaded state. Fallen states, or revivals under 76 ticks,
        // lie fallen; sparing or later revivals rise; everything else idles.
        if (state().fallen() || state() == EncounterState.REVIVING && stateTicks < 76) animate(FALLEN);
        else if (state() == EncounterState.SPARING || state() == EncounterState.REVIVING) animate(RISE);
        else animate(IDLE);
        setNoAi(state() == EncounterState.FRIENDLY);
        if (secondPhase()) bossBar.setName(Component.translatable("entity.wrathofpaimon.paimon.phase_two"));
    }

    /**
     * Null vectors are simply not written, which loadVector reads back as null.
     */
    private static void saveVector(CompoundTag tag, String key, @Nullable Vec3 value) {
        if (value == null) return;
        CompoundTag p = new CompoundTag();
        p.putDouble("x", value.x);
        p.putDouble("y", value.y);
        p.putDouble("z", value.z);
        tag.put(key, p);
    }

    @Nullable
    private static Vec3 loadVector(CompoundTag tag, String key) {
        // NBT type 10 is a compound tag; anything else under the key counts as absent.
        if (!tag.contains(key, 10)) return null;
        CompoundTag p = tag.getCompound(key);
        return new Vec3(p.getDouble("x"), p.getDouble("y"), p.getDouble("z"));
    }

    @Override
    public void move(MoverType type, Vec3 movement) {
        // Runs the block-breaking sweep along the intended movement before the normal collision
        // move.
        PaimonBlockBreaking.sweep(this, movement);
        super.move(type, movement);
    }

    public boolean realmSparring() {
        return sparring;
    }

    /**
     * Called by the realm to halt combat state; realmResume lets the director handle arrival and
     * restores gravity.
     */
    public void realmPause() {
        clearCombat();
    }

    public void realmResume() {
        director.realmArrival();
        setNoGravity(false);
    }

    public int visualSceneTicks() {
        return entityData.get(VISUAL_SCENE_TICKS);
    }

    /**
     * Performs the real death directly and clears any cutscene state first. The dead check stops a
     * second death from running.
     */
    public void realmCompleteDeath(DamageSource source) {
        if (dead) return;
        pendingDeathSource = null;
        deathCutsceneTicks = 0;
        entityData.set(DEATH_CUTSCENE, false);
        setInvisible(false);
        setNoAi(false);
        setNoGravity(false);
        arena.end();
        setHealth(0);
        super.die(source);
        if (dead) SpyQuest.onFinalDeath(this, source);
    }
}
