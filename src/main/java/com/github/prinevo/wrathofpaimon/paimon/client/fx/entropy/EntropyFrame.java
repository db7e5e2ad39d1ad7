/*
 * Immutable per-frame camera data handed to the cosmic entropy renderer as a RenderContext.Frame.
 * It holds the view and projection matrices, their product and its inverse, the camera position,
 * tick timing, viewport size and a frame index. No history is kept: the previous-frame accessors
 * return the current matrices and position, and historyValid reports false.
 */
package com.github.prinevo.wrathofpaimon.paimon.client.fx.entropy;

import com.github.prinevo.cosmicentropy.api.render.RenderContext;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public record EntropyFrame(Matrix4f view, Matrix4f projection, Matrix4f viewProjection, Matrix4f inverseViewProjection, double cameraX, double cameraY, double cameraZ, long tick, float partialTick, int width, int height, long index) implements RenderContext.Frame {

    /**
     * Copies view and projection so later changes to the caller's matrices leave the frame intact,
     * and derives viewProjection as projection × view along with its inverse.
     */
    public EntropyFrame(Matrix4f view, Matrix4f projection, double x, double y, double z, long tick, float partial, int width, int height, long index) { this(new Matrix4f(view), new Matrix4f(projection), new Matrix4f(projection).mul(view), new Matrix4f(projection).mul(view).invert(), x,y,z, tick, partial, width,height,index); }
    public Matrix4fc previousViewProjection() { return viewProjection; }
    public Matrix4fc previousInverseViewProjection() { return inverseViewProjection; }
    public double previousCameraX() { return cameraX; }
    public double previousCameraY() { return cameraY; }
    public double previousCameraZ() { return cameraZ; }
    public boolean historyValid() { return false; }
    @Override
    public boolean visible(double x, double y, double z, float radius, double distance) {
        // Distance check first: the point must lie within distance + radius of the camera. For
        // example, distance 64 and radius 4 reject anything beyond 68 blocks. A surviving point's
        // camera-relative sphere is then tested against the viewProjection frustum.
        double dx=x-cameraX, dy=y-cameraY, dz=z-cameraZ; if (dx*dx+dy*dy+dz*dz > (distance+radius)*(distance+radius)) return false;
        return new FrustumIntersection(viewProjection).testSphere((float)dx,(float)dy,(float)dz,radius);
    }
}
