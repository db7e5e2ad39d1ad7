/*
 * Turns right-mouse input into Riftglass actions and moves the local player through blocks while
 * phasing. A right press while an AshenSignetItem is in either hand starts a gesture. Releasing
 * early sends a RiftUseMode packet, while holding for seven client ticks opens
 * RiftglassWheelScreen instead. While AshenSignetItem.activePhaseStack is non-empty, each client
 * tick sends jump and sneak state as RiftPhaseInput and adjusts gravity and vertical motion
 * locally. Gravity is restored when phasing ends here or the server reports that it ended. Static
 * fields carry the gesture and gravity state between events, and the in-block screen overlay is
 * hidden while phasing.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy.client;

import com.github.prinevo.wrathofpaimon.paimon.spy.AshenSignetItem;
import com.github.prinevo.wrathofpaimon.paimon.spy.SpyNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderBlockScreenEffectEvent;

import org.lwjgl.glfw.GLFW;

/** Client-side Riftglass input, phase movement and block overlay control. */
@EventBusSubscriber(modid = "wrathofpaimon", value = Dist.CLIENT)
public final class RiftglassClientEvents {
    /**
     * Vertical speed per tick set while phasing up or down, used with a minus sign for down.
     */
    private static final double VERTICAL_SPEED = 0.28D;

    /**
     * Set by a right press while the item is held; clearGesture resets it on release, on losing
     * the item or when another screen opens.
     */
    private static boolean gestureActive;
    /**
     * Set once the wheel opens; it stops further tick counting and keeps the release from also
     * sending a tap packet.
     */
    private static boolean wheelOpened;
    /**
     * Client ticks counted since the press.
     */
    private static int gestureTicks;
    private static InteractionHand gestureHand = InteractionHand.MAIN_HAND;
    /**
     * Last phase state reported by the server through receivePhaseState.
     */
    private static boolean serverPhase;
    /**
     * Remembers that phase input went out on an earlier tick, so exactly one all-false packet
     * follows when phasing stops.
     */
    private static boolean sentPhaseInput;
    /**
     * True while this class has switched gravity off, so restoreLocalGravity knows to switch it
     * back on.
     */
    private static boolean localGravityOverride;

    private RiftglassClientEvents() {
    }

    /**
     * Gravity is restored only when the client also finds no active phase stack, so local phasing
     * that the item still reports is left alone.
     */
    public static void receivePhaseState(boolean phasing) {
        serverPhase = phasing;
        if (!phasing) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null && AshenSignetItem.activePhaseStack(mc.player).isEmpty()) {
                restoreLocalGravity(mc.player);
            }
        }
    }

    /**
     * The event is cancelled on every handled press and release, so vanilla item use never sees
     * the Riftglass click.
     */
    @SubscribeEvent
    public static void mouse(InputEvent.MouseButton.Pre event) {
        if (event.getButton() != GLFW.GLFW_MOUSE_BUTTON_RIGHT) return;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) return;

        if (event.getAction() == GLFW.GLFW_PRESS) {
            if (mc.screen != null) return;
            InteractionHand hand = findRiftglassHand(player);
            if (hand == null) return;
            gestureActive = true;
            wheelOpened = false;
            gestureTicks = 0;
            gestureHand = hand;
            event.setCanceled(true);
            return;
        }

        if (event.getAction() != GLFW.GLFW_RELEASE) return;
        // A release while the wheel is showing commits the mode under the cursor and ends the
        // gesture.
        if (mc.screen instanceof RiftglassWheelScreen wheel) {
            wheel.commitCurrentMouse();
            clearGesture();
            event.setCanceled(true);
            return;
        }
        if (!gestureActive) return;

        ItemStack stack = player.getItemInHand(gestureHand);
        // A release before the wheel opened counts as a tap; the hand ordinal is 0 for main hand
        // and 1 for off hand.
        if (stack.getItem() instanceof AshenSignetItem && !wheelOpened) {
            SpyNetwork.channel().sendToServer(new SpyNetwork.RiftUseMode(gestureHand.ordinal()));
        }
        clearGesture();
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void clientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null) return;
        // The gesture advances before phase handling, so a wheel opened on this tick is already on
        // screen.
        tickGesture(mc, player);

        ItemStack phaseStack = AshenSignetItem.activePhaseStack(player);
        boolean active = !phaseStack.isEmpty();
        boolean up = active && mc.options.keyJump.isDown();
        boolean down = active && mc.options.keyShift.isDown();

        if (active) {
            // Sent every tick while phasing, with both float fields zero; up and down are always
            // false when not active.
            SpyNetwork.channel().sendToServer(new SpyNetwork.RiftPhaseInput(0.0F, 0.0F, up, down));
            sentPhaseInput = true;
        } else if (sentPhaseInput) {
            SpyNetwork.channel().sendToServer(new SpyNetwork.RiftPhaseInput(0.0F, 0.0F, false, false));
            sentPhaseInput = false;
        }

        if (active) {
            applyPhaseVertical(player, up, down);
        } else {
            restoreLocalGravity(player);
        }
    }

    /**
     * Example: with a press on tick 0, the seventh tick raises gestureTicks to 7 and opens the
     * wheel. The wheelOpened check comes first so the wheel's own screen does not cancel the
     * gesture.
     */
    private static void tickGesture(Minecraft mc, LocalPlayer player) {
        if (!gestureActive || wheelOpened) return;
        ItemStack held = player.getItemInHand(gestureHand);
        if (!(held.getItem() instanceof AshenSignetItem)) {
            clearGesture();
            return;
        }
        if (mc.screen != null) {
            clearGesture();
            return;
        }

        gestureTicks++;
        // Holding the button this many ticks opens the mode wheel.
        if (gestureTicks >= 7) {
            wheelOpened = true;
            mc.setScreen(new RiftglassWheelScreen(gestureHand));
        }
    }

    /**
     * The main hand wins when both hands hold the item.
     */
    private static InteractionHand findRiftglassHand(LocalPlayer player) {
        if (player.getMainHandItem().getItem() instanceof AshenSignetItem) return InteractionHand.MAIN_HAND;
        if (player.getOffhandItem().getItem() instanceof AshenSignetItem) return InteractionHand.OFF_HAND;
        return null;
    }

    private static void clearGesture() {
        gestureActive = false;
        wheelOpened = false;
        gestureTicks = 0;
    }

    /**
     * There are three cases, chosen in this order. Embedded in blocks, the player hovers or moves
     * at ±VERTICAL_SPEED. Sneaking above a floor sinks the player into it. Near a floor and not
     * rising, the player stands still. Any other state hands control back to normal gravity.
     */
    private static void applyPhaseVertical(LocalPlayer player, boolean up, boolean down) {
        AABB body = player.getBoundingBox();
        Vec3 motion = player.getDeltaMovement();
        // The box is shrunk by 0.035 so that merely touching a wall or the ground does not count
        // as being inside.
        boolean inside = collides(player, body.deflate(0.035D));
        // The probe depth is the fall speed plus 0.20, capped at 0.72. At rest it is 0.20, at y =
        // -0.3 it is 0.50, and at y = -0.8 it is capped at 0.72.
        double downwardProbe = Math.max(0.18D, Math.min(0.72D, Math.max(0.0D, -motion.y) + 0.20D));
        boolean floorNear = collides(player, body.move(0.0D, -downwardProbe, 0.0D));

        if (inside) {
            localGravityOverride = true;
            player.setNoGravity(true);
            player.setOnGround(false);
            // Zeroing fall distance stops damage building up while passing through blocks.
            player.fallDistance = 0.0F;
            double y = 0.0D;
            if (up) {
                y = VERTICAL_SPEED;
            } else if (down) {
                y = -VERTICAL_SPEED;
            }
            player.setDeltaMovement(motion.x, y, motion.z);
        } else if (down && floorNear) {
            localGravityOverride = true;
            player.setNoGravity(true);
            player.setOnGround(false);
            player.setDeltaMovement(motion.x, -VERTICAL_SPEED, motion.z);
        } else if (floorNear && motion.y <= 0.0D) {
            localGravityOverride = true;
            player.setNoGravity(true);
            player.setOnGround(true);
            // Marking the player on ground with zero vertical motion stands them on the floor
            // without gravity pulling them into it.
            player.setDeltaMovement(motion.x, 0.0D, motion.z);
        } else {
            restoreLocalGravity(player);
        }
    }

    /**
     * True if any block collision shape intersects the box; no entity is passed to the query.
     */
    private static boolean collides(LocalPlayer player, AABB box) {
        return player.level().getBlockCollisions(null, box).iterator().hasNext();
    }

    /**
     * This also clears a no-gravity flag the override did not set.
     */
    private static void restoreLocalGravity(LocalPlayer player) {
        if (localGravityOverride || player.isNoGravity()) {
            player.setNoGravity(false);
            localGravityOverride = false;
        }
    }

    /**
     * The BLOCK overlay is the texture drawn when the camera is inside a block; it is dropped
     * while phasing so the view stays clear.
     */
    @SubscribeEvent
    public static void blockOverlay(RenderBlockScreenEffectEvent event) {
        if (event.getOverlayType() == RenderBlockScreenEffectEvent.OverlayType.BLOCK
                && !AshenSignetItem.activePhaseStack(event.getPlayer()).isEmpty()) {
            event.setCanceled(true);
        }
    }
}
