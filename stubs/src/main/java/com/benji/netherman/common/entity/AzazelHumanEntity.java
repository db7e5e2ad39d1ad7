// Stand-in for the optional mod's human Azazel (written from the bridges' reads): beaten, it turns to state 101, counts
// DIALOGUE_TICK to 180 and leaves (discarded).
package com.benji.netherman.common.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class AzazelHumanEntity extends AzazelEntity {
    public static final EntityDataAccessor<Integer> BOSS_STATE = SynchedEntityData.defineId(AzazelHumanEntity.class, EntityDataSerializers.INT);
    public static final EntityDataAccessor<Integer> DIALOGUE_TICK = SynchedEntityData.defineId(AzazelHumanEntity.class, EntityDataSerializers.INT);

    public AzazelHumanEntity(EntityType<? extends CultMonster> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(BOSS_STATE, 0);
        builder.define(DIALOGUE_TICK, 0);
    }

    @Override
    protected EntityDataAccessor<Integer> state() {
        return BOSS_STATE;
    }

    @Override
    protected EntityDataAccessor<Integer> sceneTick() {
        return DIALOGUE_TICK;
    }

    @Override
    protected int finishedState() {
        return 101;
    }

    @Override
    protected int sceneLength() {
        return 180;
    }
}
