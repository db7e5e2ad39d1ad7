/*
 * Holds the boss in place for a timed execution. The center is fixed at begin() and the boss is
 * stopped every tick. Three descending effects at ticks 30, 52 and 68 count down, with lifetimes
 * of 18, 15 and 10 ticks. At tick 74, executeEdict() deals a huge hit to every exposed player near
 * that center, except those who are sneaking.
 */
package com.github.prinevo.wrathofpaimon.paimon.combat.moves;

import com.github.prinevo.wrathofpaimon.finish.WopAudio;
import com.github.prinevo.wrathofpaimon.paimon.combat.MoveId;
import com.github.prinevo.wrathofpaimon.paimon.combat.PaimonMove;
import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class KneelHandler extends PaimonMove {
    private static final double JUDGMENT_RADIUS = 28.0;
    private static final int EXECUTION_TICK = 74;
    private Vec3 center = Vec3.ZERO;

    public KneelHandler(PaimonEntity boss) { super(boss, MoveId.KNEEL); }

    @Override protected void begin() {
        WopAudio.moveStart(boss, "KneelHandler");
        boss.getNavigation().stop();
        boss.setDeltaMovement(Vec3.ZERO);
        // The spot is captured once. The boss is zeroed every tick, so the box query in
        // executeEdict, which is built around the boss, stays centered on it.
        center = boss.position();
        boss.animate(24);
        boss.say("kneel", 110);
        fx(4, center, center.add(0.0, 38.0, 0.0), 34.0F, 104, 1);
        castSound(0.46F);
    }

    @Override protected void update() {
        boss.getNavigation().stop();
        boss.setDeltaMovement(Vec3.ZERO);
        if (tick == 30) { fx(3, center.add(0.0,42.0,0.0), center.add(0.0,3.0,0.0), 1.8F, 18, 2); castSound(0.62F); }
        if (tick == 52) { boss.animate(24); fx(3, center.add(0.0,50.0,0.0), center.add(0.0,2.4,0.0), 2.5F, 15, 3); castSound(0.78F); }
        if (tick == 68) fx(3, center.add(0.0,58.0,0.0), center.add(0.0,1.8,0.0), 3.3F, 10, 4);
        if (tick == EXECUTION_TICK) {
            executeEdict();
            fx(2, center.add(0.0,1.0,0.0), center.add(0.0,48.0,0.0), 25.0F, 22, 5);
            impact(center, 6.5F, false);
            castSound(1.0F);
        }
        if (tick == 86) boss.animate(25);
    }

    private void executeEdict() {
        List<ServerPlayer> players = boss.level().getEntitiesOfClass(ServerPlayer.class,
                boss.getBoundingBox().inflate(JUDGMENT_RADIUS), candidate -> candidate.isAlive()
                        && !candidate.isSpectator() && !candidate.isCreative()
                        && candidate.distanceToSqr(center) <= JUDGMENT_RADIUS * JUDGMENT_RADIUS);
        for (ServerPlayer player : players) {
            // Sneaking players are spared.
            if (player.isShiftKeyDown()) continue;
            // Clears any post-hit invulnerability window, so a player struck just before still
            // takes this hit.
            player.invulnerableTime = 0;
            player.hurt(boss.damageSources().mobAttack(boss), 1_000_000.0F);
        }
    }

    /**
     * Recovering starts at tick 90, four ticks after the closing animation at tick 86.
     */
    @Override public boolean recovering() { return tick >= 90; }
}
