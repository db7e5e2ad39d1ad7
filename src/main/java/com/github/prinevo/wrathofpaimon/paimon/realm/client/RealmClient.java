/*
 * Client-side driver for the fallen-realm transition, kept in static fields shared by every
 * method. accept stores server states with modes 0 to 3 and stamps wall-clock times. tick and
 * realmFramePresented open the arrival and return phases once the right frame has been shown. The
 * fade getters turn states and times into 0–1 strengths for the veil and ritual effects.
 * prepareFrame fixes the anchor and axis that transitionAnchor and transitionAxis then return, and
 * logout or a finished return clears everything.
 */
package com.github.prinevo.wrathofpaimon.paimon.realm.client;

import com.github.prinevo.wrathofpaimon.paimon.realm.FallenRealm;
import com.github.prinevo.wrathofpaimon.paimon.realm.RealmAudio;
import com.github.prinevo.wrathofpaimon.paimon.realm.RealmNetwork;

import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "wrathofpaimon", value = Dist.CLIENT)
public final class RealmClient {
	private static RealmNetwork.State state;
	private static ClientLevel anchorWorld;
	private static Vec3 anchor, axis;
	private static UUID anchorSession;
	// Visual clock, reset whenever a new session arrives.
	private static long visualEpoch = time();
	private static long received;
	private static long finished;
	// Arrival starts once the destination frame has been presented.
	private static long arrivalOpenAt;
	private static long returnOpenAt;
	private static UUID readySession;
	private static UUID renderedSession;

	private RealmClient() {}

	/**
	 * The mode range 0–3 matches the cases handled by ritualStrength and veil.
	 */
	public static void accept(RealmNetwork.State next) {
		// Ignore states with an unknown mode or a non-finite center.
		if (next.mode() < 0 || next.mode() > 3
				|| !Double.isFinite(next.x()) || !Double.isFinite(next.z())) return;
		// True only the first time mode 3 arrives for a session, so repeated completion packets do
		// not restart the return timer.
		boolean newCompletion = next.mode() == 3 && (state == null || state.mode() != 3
				|| !state.session().equals(next.session()));
		// A new session restarts passageClock and drops any phase timers left from the previous
		// one.
		if (state == null || !state.session().equals(next.session())) {
			visualEpoch = time();
			arrivalOpenAt = 0L;
			returnOpenAt = 0L;
		}
		if (next.mode() == 1 && (state == null || state.mode() != 1)) arrivalOpenAt = 0L;
		// The snap plays only when mode 1 is entered from another mode with an age of exactly 40,
		// so resent mode-1 states stay silent.
		if (next.mode() == 1 && next.age() == 40 && (state == null || state.mode() != 1)) {
			SoundEvent sound = BuiltInRegistries.SOUND_EVENT.get(RealmAudio.SNAP);
			if (sound != null) Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(sound, 1.0f));
		}
		state = next;
		// age() extrapolates from this timestamp until the next state arrives.
		received = time();
		if (newCompletion) {
			finished = received;
			returnOpenAt = 0L;
		}
	}

	/**
	 * With no level or state, the anchor is cleared, so transitionAnchor returns null.
	 */
	public static void prepareFrame() {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || state == null) {
			anchor = null;
			return;
		}
		// Recompute the anchor only when the level or the session changes.
		if (mc.level != anchorWorld || !state.session().equals(anchorSession)) {
			anchorWorld = mc.level;
			anchorSession = state.session();
			anchor = null;
			// The anchor is 3 blocks above the entity whose UUID matches the state's boss, if that
			// entity is currently rendered.
			for (Entity entity : mc.level.entitiesForRendering()) if (entity.getUUID().equals(state.boss())) {
				anchor = entity.position().add(0.0, 3.0, 0.0);
				break;
			}
			Camera camera = mc.gameRenderer.getMainCamera();
			Vector3f look = camera.getLookVector();
			axis = new Vec3(look.x, look.y, look.z).normalize();
			// Without a boss, the anchor sits 9 blocks along the camera's look. Otherwise the axis
			// points from the camera to the anchor, unless they are within 0.1 blocks, where
			// normalizing would be unstable.
			if (anchor == null) anchor = camera.getPosition().add(axis.scale(9.0));
			else if (anchor.distanceToSqr(camera.getPosition()) > 0.01) axis = anchor.subtract(camera.getPosition()).normalize();
		}
	}

	public static void realmFramePresented() {
		Minecraft mc = Minecraft.getInstance();
		// Records that the realm was drawn for this session; tick needs this before it reports
		// readiness.
		if (state != null && state.mode() == 1 && mc.level != null && FallenRealm.contains(mc.level)) renderedSession = state.session();
		// The return timer starts once, on the first frame drawn outside the realm with no screen
		// open.
		if (state != null && state.mode() == 3 && mc.level != null && !FallenRealm.contains(mc.level)
				&& mc.screen == null && returnOpenAt == 0L) returnOpenAt = time();
	}

	public static Vec3 transitionAnchor() {
		return anchor;
	}

	public static Vec3 transitionAxis() {
		return axis == null ? new Vec3(0.0, 0.0, 1.0) : axis;
	}

	private static long time() {
		return Util.getMillis();
	}

	/**
	 * Seconds since the session's epoch, clamped at zero; VeilPainter feeds this to the shader as
	 * uTime.
	 */
	public static float passageClock() {
		return Math.max(0L, time() - visualEpoch) / 1000.0f;
	}

	public static boolean active() {
		Minecraft mc = Minecraft.getInstance();
		// Also true for any state other than a completed one, and for the first 1400 ms after the
		// return opens.
		return mc.level != null && (FallenRealm.contains(mc.level)
				|| state != null && (state.mode() != 3 || returnOpenAt == 0L || time() - returnOpenAt < 1400L));
	}

	public static boolean replaceLoading() {
		// Same test as active but with a 3000 ms window, which matches the delay before
		// finishPresentation clears the state.
		return state != null && (state.mode() != 3 || returnOpenAt == 0L || time() - returnOpenAt < 3000L)
				|| Minecraft.getInstance().level != null && FallenRealm.contains(Minecraft.getInstance().level);
	}

	public static float age() {
		if (state == null) return 64.0f;
		// Elapsed milliseconds divided by 50 gives game ticks, capped at 30. Example: state age 40
		// received 500 ms ago gives 40 + 10 = 50.
		float seconds = Math.max(0.0f, (time() - received) / 50.0f);
		return state.age() + Math.min(30.0f, seconds);
	}

	public static double centerX() {
		if (state != null) return state.x();
		LocalPlayer p = Minecraft.getInstance().player;
		return p == null ? 0.0 : FallenRealm.center(p.position()).x;
	}

	public static double centerZ() {
		if (state != null) return state.z();
		LocalPlayer p = Minecraft.getInstance().player;
		return p == null ? 0.0 : FallenRealm.center(p.position()).z;
	}

	/**
	 * Clamped smoothstep: 0 maps to 0, 0.5 to 0.5, 1 to 1, and inputs outside 0..1 are clamped
	 * first.
	 */
	private static float ease(float value) {
		float x = Math.max(0.0f, Math.min(1.0f, value));
		return x * x * (3.0f - 2.0f * x);
	}

	public static float ritualStrength() {
		if (state == null) return 0.0f;
		return switch (state.mode()) {
			// Mode 0 rises between ages 3 and 19 (age 11 gives 0.5). Modes 1 and 3 hold at 1 until
			// their timer opens, then fall to 0 over 1100 or 1000 ms.
			case 0 -> ease((age() - 3.0f) / 16.0f);
			case 1 -> arrivalOpenAt == 0L ? 1.0f : 1.0f - ease((time() - arrivalOpenAt) / 1100.0f);
			case 2 -> ease((age() - 704.0f) / 12.0f);
			case 3 -> returnOpenAt == 0L ? 1.0f : 1.0f - ease((time() - returnOpenAt) / 1000.0f);
			default -> 0.0f;
		};
	}

	public static float veil() {
		if (state == null) return 0.0f;
		return switch (state.mode()) {
			// The veil rises between ages 16 and 34, after the ritual is mostly up. In modes 1 and
			// 3 it fades 100 ms slower than ritualStrength.
			case 0 -> ease((age() - 16.0f) / 18.0f);
			case 1 -> arrivalOpenAt == 0L ? 1.0f : 1.0f - ease((time() - arrivalOpenAt) / 1200.0f);
			case 2 -> ease((age() - 704.0f) / 16.0f);
			case 3 -> returnOpenAt == 0L ? 1.0f : 1.0f - ease((time() - returnOpenAt) / 1100.0f);
			default -> 0.0f;
		};
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		// Once the realm frame has been presented with no screen open, start the arrival
		// and report readiness to the server.
		if (state != null && state.mode() == 1 && mc.level != null && FallenRealm.contains(mc.level)
				&& mc.player != null && mc.screen == null && state.session().equals(renderedSession)
				&& !state.session().equals(readySession)) {
			arrivalOpenAt = time();
			// readySession ensures the server is told only once per session.
			RealmNetwork.ready(state.boss(), state.session());
			readySession = state.session();
		}
		finishPresentation();
	}

	private static void finishPresentation() {
		Minecraft mc = Minecraft.getInstance();
		if (state != null && state.mode() == 3) {
			// Clear the presentation once the return has been shown long enough and no loading screen is open.
			if (returnOpenAt != 0L && time() - returnOpenAt > 3000L && !(mc.screen instanceof ReceivingLevelScreen)) {
				// The anchor fields are cleared too, so the next session recomputes them in
				// prepareFrame.
				state = null;
				anchor = null;
				axis = null;
				anchorWorld = null;
				anchorSession = null;
			}
		}
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		state = null;
		arrivalOpenAt = 0L; returnOpenAt = 0L; readySession = null; renderedSession = null;
		anchor = null; axis = null; anchorWorld = null; anchorSession = null;
		// Frees the veil's GL objects; the next draw rebuilds them.
		VeilPainter.close();
	}
}
