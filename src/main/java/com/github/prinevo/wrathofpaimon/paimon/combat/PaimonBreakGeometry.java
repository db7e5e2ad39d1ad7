/*
 * Tests whether an XZ box overlaps a horizontal ring or sector around a center point; these serve
 * as per-block shape tests when breaking blocks.
 */
package com.github.prinevo.wrathofpaimon.paimon.combat;

public final class PaimonBreakGeometry {
    private PaimonBreakGeometry() {
    }

    public static boolean ringBox(
            double cx,
            double cz,
            double inner,
            double outer,
            double minX,
            double minZ,
            double maxX,
            double maxZ
    ) {
        // The box overlaps the annulus when its nearest point is within outer and its farthest
        // corner is at least inner. For example, center 0,0, inner 4, outer 6, box x 5–6, z 0–1
        // gives 25 ≤ 36 and 37 ≥ 16, so true.
        double dx = cx - clamp(cx, minX, maxX);
        double dz = cz - clamp(cz, minZ, maxZ);
        double farX = Math.max(Math.abs(minX - cx), Math.abs(maxX - cx));
        double farZ = Math.max(Math.abs(minZ - cz), Math.abs(maxZ - cz));
        return dx * dx + dz * dz <= outer * outer
                && farX * farX + farZ * farZ >= inner * inner;
    }

    public static boolean sectorBox(
            double cx,
            double cz,
            double fx,
            double fz,
            double radius,
            double halfAngle,
            double minX,
            double minZ,
            double maxX,
            double maxZ
    ) {
        double cos = Math.cos(halfAngle);
        // The nearest point, then the corners, then the two edge rays catch boxes that straddle
        // the fan's tip or edges with no corner inside.
        if (inSector(clamp(cx, minX, maxX) - cx, clamp(cz, minZ, maxZ) - cz, fx, fz, radius, cos)) {
            return true;
        }
        for (double x : new double[]{minX, maxX}) {
            for (double z : new double[]{minZ, maxZ}) {
                if (inSector(x - cx, z - cz, fx, fz, radius, cos)) {
                    return true;
                }
            }
        }

        for (double angle : new double[]{-halfAngle, halfAngle}) {
            // Rotating forward by ±halfAngle and scaling by radius gives each edge ray's endpoint.
            double ex = cx + radius * (fx * Math.cos(angle) - fz * Math.sin(angle));
            double ez = cz + radius * (fx * Math.sin(angle) + fz * Math.cos(angle));
            if (CombatMath.segmentBox(cx, 0.0, cz, ex, 0.0, ez, minX, 0.0, minZ, maxX, 0.0, maxZ, 0.0)) {
                return true;
            }
        }
        return false;
    }

    private static boolean inSector(double x, double z, double fx, double fz, double radius, double cos) {
        double lengthSq = x * x + z * z;
        return lengthSq <= radius * radius
                && (lengthSq < 1.0E-12 || x * fx + z * fz >= Math.sqrt(lengthSq) * cos);
    }

    private static double clamp(double n, double min, double max) {
        return Math.max(min, Math.min(n, max));
    }
}
