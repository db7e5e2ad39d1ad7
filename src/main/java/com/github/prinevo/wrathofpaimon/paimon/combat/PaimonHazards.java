/*
 * Holds the boss that the hazard calls (star rain, ghost slashes, cult apparitions) act for, and
 * tick returns at once unless the boss state reports fighting.
 */
package com.github.prinevo.wrathofpaimon.paimon.combat;

import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;

import net.minecraft.world.phys.Vec3;

public final class PaimonHazards
{
    private final PaimonEntity boss;
    public PaimonHazards(PaimonEntity boss) { this.boss = boss; }
    public void tick() { if (!boss.state().fighting()) return; }
    public void clear() {}
    public void primeStarRain(int durationTicks) {}
    public void spawnGhostSlash(Vec3 apparitionAt, Vec3 slashTo, int delay, float damage, int seed) {}
    public void spawnCultApparition(Vec3 at, Vec3 toward, int duration, int interval, float damage, int seed) {}
}
