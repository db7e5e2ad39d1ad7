/*
 * Draws a player riding a full-size moth familiar so that they sit on the moth and lean with it,
 * and aims that rider's camera. Before the player renders, the pose stack is moved onto the moth's
 * visual seat and tilted by the moth's pitch, and the player's own pitch is saved and zeroed.
 * After rendering, the saved pitch is put back and the extra pose is popped. TILTED carries this
 * state between the two handlers. For the local rider, the camera takes its angles from the
 * player's own rotation.
 */
package com.github.prinevo.wrathofpaimon.paimon.familiar.client;

import com.github.prinevo.wrathofpaimon.paimon.familiar.MothFamiliarEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

@EventBusSubscriber(value = Dist.CLIENT, modid = "wrathofpaimon")
public final class FamiliarRiderRenderEvents {
    /**
     * Holds the saved pitch for each player, keyed by entity id, from a Pre that pushed a pose
     * until the matching Post; Post uses the entry's presence to decide whether to pop.
     */
    private static final Map<Integer, LookState> TILTED = new HashMap<>();

    private FamiliarRiderRenderEvents() {
    }

    /**
     * Lowest priority lets the cancel check see every other listener's decision, so no pose is
     * pushed for a render that will not happen.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void beforePlayer(RenderPlayerEvent.Pre event) {
        if (event.isCanceled()) return;
        if (!(event.getEntity().getVehicle() instanceof MothFamiliarEntity moth) || moth.isMini()) return;

        float pt = event.getPartialTick();
        // Clamped to ±84 degrees, the same limit the camera uses below.
        float pitch = Mth.clamp(Mth.lerp(pt, moth.xRotO, moth.getXRot()), -84F, 84F);
        // rotLerp interpolates across the 360 wrap the short way, e.g. from 350 to 10 it passes 0
        // rather than 180.
        float bodyYaw = Mth.rotLerp(pt, moth.yRotO, moth.getYRot());

        PoseStack pose = event.getPoseStack();
        pose.pushPose();

        Vec3 visualSeat = moth.riderVisualSeat(pt);
        Vec3 playerRenderBase = new Vec3(
                Mth.lerp(pt, event.getEntity().xo, event.getEntity().getX()),
                Mth.lerp(pt, event.getEntity().yo, event.getEntity().getY()),
                Mth.lerp(pt, event.getEntity().zo, event.getEntity().getZ())
        );
        // Offset from where the renderer would place the player to the moth's seat; translating by
        // it moves only the drawn model, not the player's real position.
        Vec3 correction = visualSeat.subtract(playerRenderBase);
        pose.translate(correction.x, correction.y, correction.z);

        if (Math.abs(pitch) >= 0.001F) {
            // Turning into the body's heading, pitching about X, then turning back makes the
            // player lean along the moth's facing rather than around world X; the ±0.62
            // translations put the pivot 0.62 blocks above the seat.
            float renderYaw = 180F - bodyYaw;
            pose.translate(0D, 0.62D, 0D);
            pose.mulPose(Axis.YP.rotationDegrees(renderYaw));
            pose.mulPose(Axis.XP.rotationDegrees(-pitch));
            pose.mulPose(Axis.YP.rotationDegrees(-renderYaw));
            pose.translate(0D, -0.62D, 0D);
        }

        int id = event.getEntity().getId();
        // Both current and previous pitch are kept so Post restores partial-tick interpolation
        // exactly; zeroing them stops the head's look pitch from stacking on the body tilt.
        TILTED.put(id, new LookState(event.getEntity().getXRot(), event.getEntity().xRotO));
        event.getEntity().setXRot(0F);
        event.getEntity().xRotO = 0F;
    }

    /**
     * Highest priority restores the real pitch before other Post listeners read the player.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void afterPlayer(RenderPlayerEvent.Post event) {
        LookState old = TILTED.remove(event.getEntity().getId());
        if (old == null) return;
        event.getPoseStack().popPose();
        event.getEntity().setXRot(old.current());
        event.getEntity().xRotO = old.previous();
    }

    @SubscribeEvent
    public static void cameraAngles(ViewportEvent.ComputeCameraAngles event) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || !(player.getVehicle() instanceof MothFamiliarEntity moth) || moth.isMini()) return;
        float pt = (float) event.getPartialTick();
        event.setYaw(Mth.rotLerp(pt, player.yRotO, player.getYRot()));
        event.setPitch(Mth.clamp(Mth.lerp(pt, player.xRotO, player.getXRot()), -84F, 84F));
        event.setRoll(0F);
    }

    /**
     * Pitch pair held across one render: current is xRot, previous is xRotO.
     */
    private record LookState(float current, float previous) {
    }
}
