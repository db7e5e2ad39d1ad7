// Stand-in for the game's living entity: health, attributes, armour, a raised shield, effects, damage, death and walking (written from the mod's calls).
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;

public abstract class LivingEntity extends Entity {
    private Map<Attribute, AttributeInstance> attributes;
    private float health;
    private float absorption;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    public boolean dead;
    public int deathTime;
    public int hurtTime;
    public int invulnerableTime;
    private float lastHurt;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public float xxa;
    public float yya;
    public float zza;
    private float speed;
    private LivingEntity lastHurtByMob;
    private LivingEntity lastHurtMob;
    private ItemStack useItem = ItemStack.EMPTY;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private int useItemRemaining;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        attributes();
        health = getMaxHealth();
    }

    private Map<Attribute, AttributeInstance> attributes() {
        if (attributes == null) {
            attributes = DefaultAttributes.getSupplier(getType()).createInstances();
        }
        return attributes;
    }

    /**
     * No synched data is defined here, unlike the game, where health and other living state go
     * through entity data to clients; health here is a plain field.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes().get(attribute);
    }

    public double getAttributeValue(Attribute attribute) {
        AttributeInstance instance = getAttribute(attribute);
        // A missing attribute falls back to its default here; the game falls back to the type's
        // attribute supplier, which throws for an attribute the type lacks.
        return instance == null ? attribute.getDefaultValue() : instance.getValue();
    }

    // Health.

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Mth.clamp(health, 0.0F, getMaxHealth());
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public void heal(float amount) {
        // No heal event is posted here, unlike NeoForge's game, where a listener can change or
        // cancel the amount.
        if (getHealth() > 0) {
            setHealth(getHealth() + amount);
        }
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0;
    }

    public float getAbsorptionAmount() {
        return absorption;
    }

    public void setAbsorptionAmount(float amount) {
        absorption = Math.max(0, amount);
    }

    // Equipment and armour.

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public ItemStack getOffhandItem() {
        return getItemInHand(InteractionHand.OFF_HAND);
    }

    /** The armour attribute plus the defense of each armour piece worn. */
    public int getArmorValue() {
        double armor = getAttributeValue(Attributes.ARMOR);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.isArmor() && getItemBySlot(slot).getItem() instanceof ArmorItem piece) {
                armor += piece.getDefense();
            }
        }
        return Mth.floor(armor);
    }

    // Using an item over time (eating, a raised shield).

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        // No Start event is posted here, nor Tick or Stop events later, unlike NeoForge's game;
        // only Finish is posted, in updateUsingItem.
        if (!stack.isEmpty() && !isUsingItem()) {
            useItem = stack;
            usedHand = hand;
            useItemRemaining = stack.getUseDuration(this);
        }
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    /** Lets go of the use key: the item is told how much use time was left. */
    public void releaseUsingItem() {
        if (isUsingItem()) {
            useItem.releaseUsing(level(), this, useItemRemaining);
        }
        stopUsingItem();
    }

    /** A shield blocks once it has been up for 5 ticks. */
    public boolean isBlocking() {
        return useItem.getItem() instanceof ShieldItem && useItem.getUseDuration(this) - useItemRemaining >= 5;
    }

    /** A raised shield blocks a hit whose source stands in front, but none that bypasses armour (the game's bypasses_shield holds those). */
    public boolean isDamageSourceBlocked(DamageSource source) {
        Vec3 from = source.getSourcePosition();
        if (!isBlocking() || from == null || source.is(DamageTypeTags.BYPASSES_ARMOR)) {
            return false;
        }
        Vec3 view = getViewVector(1.0F);
        Vec3 toSource = from.subtract(position()).normalize();
        return toSource.x * view.x + toSource.z * view.z > 0;
    }

    /** Held in use while it stays in hand; when its time is up it is finished and Finish is posted with the stack as it was. */
    private void updateUsingItem() {
        if (getItemInHand(usedHand) != useItem) {
            stopUsingItem();
        } else if (--useItemRemaining <= 0) {
            ItemStack used = useItem.copy();
            setItemInHand(usedHand, useItem.finishUsingItem(level(), this));
            stopUsingItem();
            NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(this, used));
        }
    }

    // Effects.

    public Collection<MobEffectInstance> getActiveEffects() {
        return activeEffects.values();
    }

    public boolean addEffect(MobEffectInstance effect) {
        return addEffect(effect, null);
    }

    public boolean addEffect(MobEffectInstance effect, Entity source) {
        MobEffectInstance old = activeEffects.get(effect.getEffect());
        // Here an effect with a lower amplifier is refused and any other replaces the old one
        // whole; the game first checks whether the entity can be affected and then merges the new
        // instance into the old one, so an equal amplifier keeps the longer duration.
        if (old != null && old.getAmplifier() > effect.getAmplifier()) {
            return false;
        }
        activeEffects.put(effect.getEffect(), effect);
        return true;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect);
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect);
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        return activeEffects.remove(effect) != null;
    }

    private void tickEffects() {
        activeEffects.values().removeIf(effect -> !effect.tick(this));
    }

    // Damage and death.

    public boolean isInvulnerableTo(DamageSource source) {
        return isRemoved() || (isInvulnerable() && !(source.getEntity() instanceof net.minecraft.world.entity.player.Player player && player.getAbilities().instabuild));
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide() || isDeadOrDying()) {
            return false;
        }
        LivingIncomingDamageEvent incoming = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (incoming.isCanceled()) {
            return false;
        }
        amount = incoming.getAmount();
        if (amount > 0 && isDamageSourceBlocked(source)) {
            LivingShieldBlockEvent block = NeoForge.EVENT_BUS.post(new LivingShieldBlockEvent(this, amount, true));
            if (!block.isCanceled() && block.getBlocked()) {
                amount -= block.getBlockedDamage();
                if (amount <= 0) {
                    return false;
                }
            }
        }
        boolean repeat = invulnerableTime > 10;
        if (repeat && amount <= lastHurt) {
            return false;
        }
        float taken = repeat ? amount - lastHurt : amount;
        lastHurt = amount;
        if (!repeat) {
            invulnerableTime = 20;
            hurtTime = 10;
        }
        actuallyHurt(source, taken);
        if (source.getEntity() instanceof LivingEntity attacker) {
            setLastHurtByMob(attacker);
            attacker.setLastHurtMob(this);
        }
        if (source.getDirectEntity() != null && !repeat) {
            Vec3 from = source.getDirectEntity().position();
            knockback(0.4, from.x - getX(), from.z - getZ());
        }
        if (isDeadOrDying()) {
            die(source);
        }
        return true;
    }

    /** Armour, then absorption, then health. */
    protected void actuallyHurt(DamageSource source, float amount) {
        amount = getDamageAfterArmorAbsorb(source, amount);
        MobEffectInstance resistance = getEffect(MobEffects.DAMAGE_RESISTANCE);
        // Resistance is skipped here for sources tagged bypasses_invulnerability; the game skips
        // it for bypasses_resistance and bypasses_effects, and also applies enchantment
        // protection, which has no step here.
        if (resistance != null && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            amount = Math.max(0, amount * (1 - 0.2F * (resistance.getAmplifier() + 1)));
        }
        float absorbed = Math.min(absorption, amount);
        absorption -= absorbed;
        setHealth(getHealth() - (amount - absorbed));
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, amount - absorbed));
    }

    protected float getDamageAfterArmorAbsorb(DamageSource source, float amount) {
        return source.is(DamageTypeTags.BYPASSES_ARMOR) ? amount
            : CombatRules.getDamageAfterAbsorb(this, amount, source, getArmorValue(), (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS));
    }

    public void die(DamageSource source) {
        if (isRemoved() || dead || NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) {
            return;
        }
        dead = true;
        NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source));
        if (getExperienceReward() > 0 && source.getEntity() instanceof net.minecraft.world.entity.player.Player killer) {
            killer.giveExperiencePoints(getExperienceReward());
        }
    }

    /** The experience this entity's killer gets; the stand-in has no orbs, so it goes to the killing player. */
    protected int getExperienceReward() {
        return 0;
    }

    /** Landing after a fall of more than 3 blocks hurts, a point per block beyond. */
    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        int damage = Mth.ceil((distance - 3.0F) * multiplier);
        return damage > 0 && hurt(source, damage);
    }

    public void knockback(double strength, double x, double z) {
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength > 0) {
            hasImpulse = true;
            Vec3 motion = getDeltaMovement();
            Vec3 push = new Vec3(x, 0, z).normalize().scale(strength);
            setDeltaMovement(motion.x / 2 - push.x, onGround() ? Math.min(0.4, motion.y / 2 + strength) : motion.y, motion.z / 2 - push.z);
        }
    }

    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public void setLastHurtByMob(LivingEntity mob) {
        lastHurtByMob = mob;
    }

    public LivingEntity getLastHurtMob() {
        return lastHurtMob;
    }

    public void setLastHurtMob(Entity mob) {
        lastHurtMob = mob instanceof LivingEntity living ? living : null;
    }

    public boolean canAttack(LivingEntity target) {
        return !(target instanceof net.minecraft.world.entity.player.Player player && (player.isCreative() || player.isSpectator()));
    }

    public boolean isAlliedTo(LivingEntity other) {
        return isAlliedTo((Entity) other);
    }

    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) {
            return false;
        }
        Vec3 from = getEyePosition();
        Vec3 to = other.getEyePosition();
        return to.distanceTo(from) <= 128
            && level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    // Ticking and moving.

    @Override
    public void tick() {
        super.tick();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        if (hurtTime > 0) {
            hurtTime--;
        }
        if (invulnerableTime > 0) {
            invulnerableTime--;
        }
        if (!level().isClientSide()) {
            tickEffects();
            if (isUsingItem()) {
                updateUsingItem();
            }
        }
        aiStep();
        if (isDeadOrDying()) {
            tickDeath();
        }
    }

    /** A rider does not fall: what it dropped while seated does not count when it gets off. */
    @Override
    public void rideTick() {
        super.rideTick();
        fallDistance = 0;
    }

    /** The game's suffocation: an entity with its eye in a block takes in-wall damage. */
    @Override
    public void baseTick() {
        super.baseTick();
        if (isAlive() && isInWall()) {
            hurt(damageSources().inWall(), 1.0F);
        }
    }

    protected void tickDeath() {
        if (++deathTime >= 20 && !level().isClientSide() && !isRemoved()) {
            remove(RemovalReason.KILLED);
        }
    }

    public void aiStep() {
        if (isControlledByLocalInstance()) {
            travel(new Vec3(xxa, yya, zza));
        }
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    @Override
    protected double getDefaultGravity() {
        return 0.08;
    }

    /** Walks along the input (forward zza, sideways xxa) at its speed, falls, and slows by friction. */
    public void travel(Vec3 input) {
        moveRelative(onGround() ? getSpeed() * (0.21600002F / (0.6F * 0.6F * 0.6F)) : 0.02F, input);
        move(MoverType.SELF, getDeltaMovement());
        Vec3 motion = getDeltaMovement();
        // Ground friction is fixed at 0.6 times 0.91 = 0.546 whatever the block; the game takes
        // the slipperiness of the block below, so ice slides there but not here.
        float friction = onGround() ? 0.546F : 0.91F;
        setDeltaMovement(motion.x * friction, (motion.y - getGravity()) * 0.98, motion.z * friction);
    }

    public void moveRelative(float amount, Vec3 input) {
        double length = input.lengthSqr();
        if (length < 1.0E-7) {
            return;
        }
        Vec3 scaled = (length > 1 ? input.normalize() : input).scale(amount);
        float sin = Mth.sin(getYRot() * Mth.PI / 180F);
        float cos = Mth.cos(getYRot() * Mth.PI / 180F);
        setDeltaMovement(getDeltaMovement().add(scaled.x * cos - scaled.z * sin, scaled.y, scaled.z * cos + scaled.x * sin));
    }

    /**
     * Does nothing here; in the game it advances the walk animation from the distance moved.
     */
    public void calculateEntityAnimation(boolean flying) {
    }

    @Override
    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    // Saving.

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Only health and absorption are saved here; the game also saves active effects,
        // attributes and hurt and death times, so effects are lost on reload in this stub.
        tag.putFloat("Health", health);
        tag.putFloat("AbsorptionAmount", absorption);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health")) {
            setHealth(tag.getFloat("Health"));
        }
        absorption = tag.getFloat("AbsorptionAmount");
    }
}
