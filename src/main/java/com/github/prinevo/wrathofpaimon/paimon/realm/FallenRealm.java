/*
 * Constants and helpers for the fallen_caldera dimension. They test whether a level is that
 * dimension, snap points to arena centres on a 4096-block grid at floor height 64, and keep
 * downward movement from sinking entities below that floor.
 */
package com.github.prinevo.wrathofpaimon.paimon.realm;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class FallenRealm {
    public static final ResourceKey<Level> KEY = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "fallen_caldera"));
    public static final double FLOOR = 64.0;
    public static final double RADIUS = 64.0;
    public static final double CELL = 4096.0;
    public static final String RETURN = "WopFallenReturn";
    public static final String USED = "WopFallenSnapUsed";
    public static final String SESSION = "WopFallenSession";

    private FallenRealm() {
    }

    public static boolean contains(Level level) {
        return level.dimension().equals(KEY);
    }

    public static Vec3 center(Vec3 point) {
        // Rounds each axis to the nearest cell, with ties going to even, and fixes y at FLOOR. For
        // example, x 5000 gives 1.22, which becomes 1 and so 4096, while z -2100 gives -0.51,
        // which becomes -1 and so -4096.
        return new Vec3(Math.rint(point.x / CELL) * CELL, FLOOR, Math.rint(point.z / CELL) * CELL);
    }

    // Stops downward movement from carrying an entity standing on the floor below it.
    public static Vec3 collide(Entity entity, Vec3 wanted, Vec3 collided) {
        if (!contains(entity.level()) || entity.noPhysics || wanted.y >= 0.0) return collided;
        double feet = entity.getBoundingBox().minY;
        // Applies only when the feet are at or just above the floor and the move would cross below
        // 64. For example, feet at 64.2 moving -0.5 has y clamped to -0.2. The negated comparisons
        // make a NaN height return collided unchanged.
        if (!(feet >= 63.999) || !(feet + wanted.y < FLOOR)) return collided;
        return new Vec3(collided.x, Math.max(collided.y, FLOOR - feet), collided.z);
    }

    public static Vec3 ground(Vec3 wanted) {
        return new Vec3(wanted.x, 64.035, wanted.z);
    }
}
