// Stand-in for the game's maths helpers (written from the mod's calls).
package net.minecraft.util;

public final class Mth {
    public static final float PI = (float) Math.PI;

    private Mth() {}

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float lerp(float t, float start, float end) {
        return start + t * (end - start);
    }

    public static double lerp(double t, double start, double end) {
        return start + t * (end - start);
    }

    // Interpolates between two angles in degrees along the shorter way round.
    public static float rotLerp(float t, float start, float end) {
        return start + t * wrapDegrees(end - start);
    }

    // Wraps an angle in degrees into [-180, 180).
    public static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }

    // Angle of the point (x, y) from the +x axis, in radians.
    public static double atan2(double y, double x) {
        return Math.atan2(y, x);
    }

    public static float sin(float radians) {
        return (float) Math.sin(radians);
    }

    public static float cos(float radians) {
        return (float) Math.cos(radians);
    }

    public static int floor(double value) {
        return (int) Math.floor(value);
    }

    public static int ceil(double value) {
        return (int) Math.ceil(value);
    }
}
