// Stand-in for the game's dropped item entity: a stack lying in the level.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level, ItemStack item) {
        super(type, level);
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    /**
     * Saves nothing, unlike the game, which stores the stack, age and pickup delay.
     */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
