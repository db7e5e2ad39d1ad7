// Stand-in for the optional mod's chariot Azazel (written from the bridges' reads): beaten, it turns to state 9, counts
// MERCY_TICK to 200 and leaves (discarded).
package com.benji.netherman.common.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class AzazelEntity extends CultMonster {
    public static final EntityDataAccessor<Integer> ATTACK_STATE = SynchedEntityData.defineId(AzazelEntity.class, EntityDataSerializers.INT);
    public static final EntityDataAccessor<Integer> MERCY_TICK = SynchedEntityData.defineId(AzazelEntity.class, EntityDataSerializers.INT);

    public AzazelEntity(EntityType<? extends CultMonster> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder bossAttributes() {
        return createMonsterAttributes().add(Attributes.MAX_HEALTH, 300).add(Attributes.ATTACK_DAMAGE, 10);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ATTACK_STATE, 0);
        builder.define(MERCY_TICK, 0);
    }

    /** The state its end scene is in, and that scene's tick. */
    protected EntityDataAccessor<Integer> state() {
        return ATTACK_STATE;
    }

    protected EntityDataAccessor<Integer> sceneTick() {
        return MERCY_TICK;
    }

    protected int finishedState() {
        return 9;
    }

    protected int sceneLength() {
        return 200;
    }

    public boolean finished() {
        return entityData.get(state()) == finishedState();
    }

    /** Beaten, it does not die: it stays at 1 health for its end scene. */
    @Override
    public void die(DamageSource source) {
        if (level().isClientSide) {
            return;
        }
        setHealth(1);
        setNoAi(true);
        entityData.set(state(), finishedState());
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return !finished() && super.hurt(source, amount);
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide && finished()) {
            entityData.set(sceneTick(), entityData.get(sceneTick()) + 1);
            if (entityData.get(sceneTick()) >= sceneLength()) {
                discard();
            }
        }
    }
}
