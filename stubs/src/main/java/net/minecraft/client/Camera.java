// Stand-in for the game's camera: where the frame is seen from (the viewing entity's eyes) and which way it looks.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class Camera {
    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private float yRot;
    private float xRot;

    /** Places the camera at the entity's eyes, looking where it looks, for a frame at this partial tick. */
    public void setup(Entity entity, float partialTick) {
        this.entity = entity;
        this.position = entity.getEyePosition(partialTick);
        setRotation(entity.getYRot(), entity.getXRot());
    }

    public void setPosition(Vec3 position) {
        this.position = position;
    }

    public void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public Entity getEntity() {
        return entity;
    }

    public Vec3 getPosition() {
        return position;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public Vector3f getLookVector() {
        Vec3 look = Vec3.directionFromRotation(xRot, yRot);
        return new Vector3f((float) look.x, (float) look.y, (float) look.z);
    }
}
