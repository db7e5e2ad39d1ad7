// Stand-in for the game's goal of targeting whoever last hurt the mob.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;

public class HurtByTargetGoal extends Goal {
    private final PathfinderMob mob;
    private LivingEntity attacker;

    /**
     * Ignores ignoreDamageFrom; the game's goal skips attackers of those classes.
     */
    public HurtByTargetGoal(PathfinderMob mob, Class<?>... ignoreDamageFrom) {
        this.mob = mob;
        setFlags(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        attacker = mob.getLastHurtByMob();
        return attacker != null && attacker.isAlive() && attacker != mob.getTarget() && mob.canAttack(attacker);
    }

    @Override
    public boolean canContinueToUse() {
        return mob.getTarget() != null && mob.getTarget().isAlive();
    }

    @Override
    public void start() {
        mob.setTarget(attacker);
    }
}
