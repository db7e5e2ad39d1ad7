// Stand-in for the render library's frame description (written from the mod's calls): what a world frame tells a renderer.
package com.github.prinevo.cosmicentropy.api.render;

import org.joml.Matrix4fc;

public interface RenderContext {
    /** One drawn world frame: its matrices, size and camera position, and a visibility test. */
    interface Frame {
        Matrix4fc viewProjection();

        Matrix4fc inverseViewProjection();

        int width();

        int height();

        double cameraX();

        double cameraY();

        double cameraZ();

        /** Whether a sphere of the given radius at (x, y, z) is in view and no farther than distance from the camera. */
        boolean visible(double x, double y, double z, float radius, double distance);
    }
}
