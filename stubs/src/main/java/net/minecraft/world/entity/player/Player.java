// Stand-in for the game's player: profile, game mode, inventory, abilities, cooldowns, open menu (written from the mod's calls).
package net.minecraft.world.entity.player;

import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final GameProfile gameProfile;
    protected GameType gameMode = GameType.SURVIVAL;
    public int totalExperience;
    /** Ticks since the last swing: a hit's strength grows back with them. */
    protected int attackStrengthTicker;
    public final InventoryMenu inventoryMenu = new InventoryMenu(inventory);
    /** The menu the player has open: its own inventory menu while no other is. */
    public AbstractContainerMenu containerMenu = inventoryMenu;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.getId();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.MOVEMENT_SPEED, 0.1).add(Attributes.ATTACK_DAMAGE, 1)
            .add(Attributes.ATTACK_SPEED).add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS).add(Attributes.KNOCKBACK_RESISTANCE);
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    public GameType gameMode() {
        return gameMode;
    }

    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }

    public void setGameMode(GameType gameMode) {
        this.gameMode = gameMode;
        abilities.instabuild = gameMode == GameType.CREATIVE;
    }

    public boolean isSleeping() {
        return false;
    }

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.offhand.get(0);
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            default -> inventory.armor.get(slot.getIndex());
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            default -> inventory.armor.set(slot.getIndex(), stack);
        }
    }

    /** A creative player takes no fall damage. */
    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return !isCreative() && super.causeFallDamage(distance, multiplier, source);
    }

    /** Ticks a full swing takes: 20 over the attack speed (a sword's speed is 2.4 less, 1.6 swings a second). */
    public float getCurrentItemAttackStrengthDelay() {
        double speed = getAttributeValue(Attributes.ATTACK_SPEED) - (getMainHandItem().getItem() instanceof SwordItem ? 2.4 : 0);
        return (float) (1.0 / speed * 20.0);
    }

    /** How far the swing has charged since the last one, 0 to 1. */
    public float getAttackStrengthScale(float partialTick) {
        return Mth.clamp((attackStrengthTicker + partialTick) / getCurrentItemAttackStrengthDelay(), 0.0F, 1.0F);
    }

    /** Hits the entity with the player's attack damage, plus a sword's in the main hand; the swing starts charging again. */
    public void attack(Entity target) {
        attackStrengthTicker = 0;
        float bonus = getMainHandItem().getItem() instanceof SwordItem sword ? sword.getAttackBonus() : 0;
        target.hurt(damageSources().playerAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE) + bonus);
    }

    /** Drops the stack in front of the player; the stand-in has no item entities, so it is gone. */
    public boolean drop(ItemStack stack, boolean includeThrowerName) {
        return !stack.isEmpty();
    }

    @Override
    public void tick() {
        // As the game does at the start of each player tick (a mod may set it again after the tick).
        noPhysics = isSpectator();
        super.tick();
        attackStrengthTicker++;
        cooldowns.tick();
        for (int slot = 0; slot < inventory.items.size(); slot++) {
            ItemStack stack = inventory.items.get(slot);
            if (!stack.isEmpty()) {
                stack.inventoryTick(level(), this, slot, slot == inventory.selected);
            }
        }
    }

    /** Walks at its movement-speed attribute, as the game sets it each tick. */
    @Override
    public void aiStep() {
        setSpeed((float) getAttributeValue(Attributes.MOVEMENT_SPEED));
        super.aiStep();
    }

    /** Players stay in the level while dead, until they respawn. */
    @Override
    protected void tickDeath() {
        deathTime++;
    }

    public void giveExperiencePoints(int amount) {
        totalExperience += amount;
    }

    /** Shows a message in chat, or above the hotbar when actionBar is true. */
    public void displayClientMessage(Component message, boolean actionBar) {
    }

    public void sendSystemMessage(Component message) {
        displayClientMessage(message, false);
    }

    /** Closes the open menu, back to the inventory menu. */
    public void closeContainer() {
        containerMenu = inventoryMenu;
    }

    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.put("Inventory", inventory.save(new net.minecraft.nbt.ListTag()));
        tag.putInt("SelectedItemSlot", inventory.selected);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inventory.load(tag.getList("Inventory", Tag.TAG_COMPOUND));
        inventory.selected = tag.getInt("SelectedItemSlot");
    }
}
