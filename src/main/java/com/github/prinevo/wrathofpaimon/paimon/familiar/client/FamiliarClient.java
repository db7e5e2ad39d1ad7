/*
 * Turns mouse input into signet and moth-riding actions sent to the server, and restyles signet
 * tooltips. A right-button press with a bound signet starts a gesture, and the tick handler counts
 * it: seven ticks open the familiar wheel, while an earlier release sends a Mount packet. While
 * riding a non-mini moth, each tick sends the clamped view angles and tracks the left button, so a
 * short click ends as an orb attack and a seven-tick hold starts a beam that is stopped later. The
 * gesture and attack flags are static state shared by the mouse and tick handlers. The tooltip
 * handlers rewrite the text lines, insert an animated lore component and recolour the frame.
 */
package com.github.prinevo.wrathofpaimon.paimon.familiar.client;

import com.github.prinevo.wrathofpaimon.paimon.familiar.CultAzazelBridge;
import com.github.prinevo.wrathofpaimon.paimon.familiar.FamiliarNetwork;
import com.github.prinevo.wrathofpaimon.paimon.familiar.FamiliarSignetItem;
import com.github.prinevo.wrathofpaimon.paimon.familiar.MothFamiliarEntity;
import com.mojang.datafixers.util.Either;

import java.text.DecimalFormat;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.neoforged.neoforge.client.event.RenderTooltipEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

import org.lwjgl.glfw.GLFW;

/** Client-side signet gestures, moth riding input and signet tooltips. */
@EventBusSubscriber(modid = "wrathofpaimon", value = Dist.CLIENT)
public final class FamiliarClient {
	/**
	 * Groups thousands and keeps at most two decimals, so 12345.678 prints as "12,345.68".
	 */
	private static final DecimalFormat NUMBER = new DecimalFormat("#,##0.##");
	/**
	 * renderImage looks up "demigod" and the last "souls" in this text to choose the highlighted
	 * letters, so both words must stay in it.
	 */
	private static final String SOUL_LORE =
			"a demigod sealed by paimon for manipulating souls";

	/**
	 * gestureActive is set on a right-button press; wheelOpened is set once the wheel screen
	 * opens, which stops the tick counter and suppresses the Mount packet on release.
	 */
	private static boolean gestureActive, wheelOpened;
	private static int gestureTicks;
	/**
	 * The hand that held the bound signet at the press; it is checked again on each tick and on
	 * release.
	 */
	private static InteractionHand gestureHand = InteractionHand.MAIN_HAND;

	/**
	 * attackGesture marks a held left click while riding, and beamStarted records whether
	 * BEAM_START was sent, so finishAttackGesture can choose between BEAM_STOP and ORB.
	 */
	private static boolean attackGesture, beamStarted;
	private static int attackTicks;

	private FamiliarClient() {}

	/**
	 * Runs on the mod bus and maps the SoulLore data component to its renderer, which gives the
	 * component inserted by gatherTooltip a client renderer.
	 */
	@EventBusSubscriber(modid = "wrathofpaimon", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
	public static final class Setup {
		private Setup() {}

		@SubscribeEvent
		public static void tooltipFactories(RegisterClientTooltipComponentFactoriesEvent event) {
			event.register(SoulLore.class, SoulLoreClient::new);
		}
	}

	@SubscribeEvent
	public static void mouse(InputEvent.MouseButton.Pre event) {
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer player = mc.player;
		if (player == null) return;

		// Left-button events are cancelled while riding a full-size moth with no screen open, so
		// the vanilla attack never sees them. A press only starts a gesture when no screen
		// is open and none is running.
		if (event.getButton() == GLFW.GLFW_MOUSE_BUTTON_LEFT && ridingMainMoth(player)) {
			// Resetting beamStarted and attackTicks here makes tickRide count the hold from this
			// press.
			if (event.getAction() == GLFW.GLFW_PRESS && mc.screen == null && !attackGesture) {
				attackGesture = true;
				beamStarted = false;
				attackTicks = 0;
			} else if (event.getAction() == GLFW.GLFW_RELEASE && attackGesture) {
				finishAttackGesture();
			}
			if (mc.screen == null) {
				event.setCanceled(true);
				return;
			}
		}

		if (event.getButton() != GLFW.GLFW_MOUSE_BUTTON_RIGHT) return;

		// On a press, a bound signet in the main hand is chosen before one in the off hand; the
		// press is cancelled so vanilla item use does not also fire.
		if (event.getAction() == GLFW.GLFW_PRESS) {
			if (mc.screen != null) return;
			InteractionHand hand = boundHand(player.getMainHandItem(), player.getOffhandItem());
			if (hand == null) return;
			gestureActive = true;
			wheelOpened = false;
			gestureTicks = 0;
			gestureHand = hand;
			event.setCanceled(true);
			return;
		}

		if (event.getAction() != GLFW.GLFW_RELEASE) return;
		// A release while the wheel (opened by tickGesture) is showing commits the choice under
		// the cursor and ends the gesture.
		if (mc.screen instanceof FamiliarWheelScreen wheel) {
			wheel.commitCurrentMouse();
			clearGesture();
			event.setCanceled(true);
			return;
		}
		if (!gestureActive) return;
		ItemStack held = player.getItemInHand(gestureHand);

		// A release before the wheel opened counts as a short click, and it only mounts if the
		// signet in that hand is still bound.
		if (FamiliarSignetItem.isBound(held) && !wheelOpened)
			FamiliarNetwork.channel().sendToServer(new FamiliarNetwork.Mount(gestureHand.ordinal()));
		clearGesture();
		event.setCanceled(true);
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer player = mc.player;
		if (player == null || mc.level == null) {
			clearGesture();
			clearRideInput();
			return;
		}

		boolean riding = ridingMainMoth(player);
		tickGesture(mc, player);
		if (riding) tickRide(mc, player);
		else clearRideInput();
	}

	/**
	 * Advances a held right-button gesture and cancels it if the signet is no longer bound or
	 * another screen opened. The counter reaches 7 on the seventh tick after the press, about 0.35
	 * s at 20 ticks per second.
	 */
	private static void tickGesture(Minecraft mc, LocalPlayer player) {
		if (!gestureActive || wheelOpened) return;

		ItemStack held = player.getItemInHand(gestureHand);
		if (!FamiliarSignetItem.isBound(held)) {
			clearGesture();
			return;
		}
		if (mc.screen != null) {
			clearGesture();
			return;
		}

		gestureTicks++;
		if (gestureTicks >= 7) {
			wheelOpened = true;
			mc.setScreen(new FamiliarWheelScreen(gestureHand));
		}
	}

	private static void tickRide(Minecraft mc, LocalPlayer player) {
		// Keep the yaw in a bounded range before sending it to the server.
		rebaseRideYaw(player);
		// Pitch is limited to ±84 degrees, so a pitch of 90 becomes 84. The previous pitch is
		// clamped too, so interpolation stays within the same range.
		float safePitch = Mth.clamp(player.getXRot(), -84.0F, 84.0F);
		if (safePitch != player.getXRot()) {
			player.setXRot(safePitch);
			player.xRotO = Mth.clamp(player.xRotO, -84.0F, 84.0F);
		}

		// The vanilla attack key is released each tick, because the left button is handled here
		// and in the mouse handler instead.
		mc.options.keyAttack.setDown(false);
		FamiliarNetwork.channel().sendToServer(
				new FamiliarNetwork.RideInput(player.getYRot(), player.getXRot()));

		if (mc.screen != null) {
			// Finish a pending swing when a screen takes focus so the server
			// is not left in beam mode.
			if (attackGesture) finishAttackGesture();
			return;
		}
		// The button is polled here because its events are cancelled while riding. A hold sends
		// BEAM_START once, on the seventh tick; a release before that ends as ORB.
		boolean leftDown = GLFW.glfwGetMouseButton(
				mc.getWindow().getWindow(), GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
		if (leftDown) {
			if (!attackGesture) {
				attackGesture = true;
				beamStarted = false;
				attackTicks = 0;
			}
			attackTicks++;
			if (!beamStarted && attackTicks >= 7) {
				beamStarted = true;
				FamiliarNetwork.channel().sendToServer(
						new FamiliarNetwork.RiderAttack(FamiliarNetwork.RiderAttackKind.BEAM_START.ordinal()));
			}
		} else if (attackGesture) {
			finishAttackGesture();
		}
	}

	/**
	 * Wraps a very large yaw back into the normal range and shifts the previous,
	 * body and head yaw of the player and its moth by the same amount, so
	 * interpolation does not snap.
	 */
	private static void rebaseRideYaw(LocalPlayer player) {
		// Only a yaw of magnitude 720 or more is wrapped. For example, 800 wraps to 80 with a
		// delta of -720, and adding that delta to every previous, body and head value keeps their
		// differences unchanged.
		float yaw = player.getYRot();
		if (Math.abs(yaw) < 720.0F) return;
		float wrapped = Mth.wrapDegrees(yaw);
		float delta = wrapped - yaw;
		player.setYRot(wrapped);
		player.yRotO += delta;
		player.setYBodyRot(player.yBodyRot + delta);
		player.yBodyRotO += delta;
		player.setYHeadRot(player.yHeadRot + delta);
		player.yHeadRotO += delta;
		if (player.getVehicle() instanceof MothFamiliarEntity moth) {
			moth.setYRot(moth.getYRot() + delta);
			moth.yRotO += delta;
			moth.setYBodyRot(moth.yBodyRot + delta);
			moth.yBodyRotO += delta;
			moth.setYHeadRot(moth.yHeadRot + delta);
			moth.yHeadRotO += delta;
		}
	}

	/**
	 * Does nothing unless a left-click gesture is active. It sends BEAM_STOP if the beam had
	 * started and ORB otherwise, then resets the state.
	 */
	private static void finishAttackGesture() {
		if (!attackGesture) return;
		FamiliarNetwork.channel().sendToServer(new FamiliarNetwork.RiderAttack((beamStarted
						? FamiliarNetwork.RiderAttackKind.BEAM_STOP
						: FamiliarNetwork.RiderAttackKind.ORB).ordinal()));
		attackGesture = false;
		beamStarted = false;
		attackTicks = 0;
	}

	private static boolean ridingMainMoth(LocalPlayer player) {
		// Mini moths do not count, so riding one leaves left clicks to vanilla.
		return player.getVehicle() instanceof MothFamiliarEntity moth && !moth.isMini();
	}

	private static InteractionHand boundHand(ItemStack main, ItemStack off) {
		if (FamiliarSignetItem.isBound(main)) return InteractionHand.MAIN_HAND;
		if (FamiliarSignetItem.isBound(off)) return InteractionHand.OFF_HAND;
		return null;
	}

	private static void clearGesture() {
		gestureActive = false;
		wheelOpened = false;
		gestureTicks = 0;
	}

	private static void clearRideInput() {
		// Unlike finishAttackGesture, this never sends ORB; it only stops a beam that has already
		// started.
		if (beamStarted) {
			FamiliarNetwork.channel().sendToServer(
					new FamiliarNetwork.RiderAttack(FamiliarNetwork.RiderAttackKind.BEAM_STOP.ordinal()));
		}
		attackGesture = false;
		beamStarted = false;
		attackTicks = 0;
	}

	@SubscribeEvent
	public static void tooltip(ItemTooltipEvent event) {
		ItemStack stack = event.getItemStack();
		if (!FamiliarSignetItem.isSignet(stack)) return;

		List<Component> lines = event.getToolTip();
		FamiliarSignetItem.Stage stage = FamiliarSignetItem.stage(stack);
		// For a finished bound signet the tooltip is cut to its first (name) line. Without Shift
		// nothing else is added, and gatherTooltip supplies the lore line; with Shift, the soul
		// count, mode and abilities follow.
		if (stage == FamiliarSignetItem.Stage.BOUND && FamiliarSignetItem.isFinishedItem(stack)) {
			while (lines.size() > 1) lines.remove(lines.size() - 1);
			if (!Screen.hasShiftDown()) return;
			lines.add(colored("Souls: " + NUMBER.format(FamiliarSignetItem.souls(stack)),
					0xEA5A93, false));
			lines.add(colored("Current Mode: " + FamiliarSignetItem.mode(stack).label(),
					0xD6B3C8, false));
			lines.add(Component.empty());
			lines.add(colored("Restoration • Heals and cleanses status effects", 0x8BD6A5, false));
			lines.add(colored("Brood • Summons tiny moths to aid you", 0xD695E7, false));
			lines.add(colored("Rebirth • Revives you when you die", 0xF26472, false));
			return;
		}

		// For other stages, lines are inserted after the name at index min(1, size), or at 0 when
		// the list is empty. `at` advances after each insert so the requirements keep their order.
		int at = Math.min(1, lines.size());
		boolean sated = stage == FamiliarSignetItem.Stage.SATED;
		lines.add(at++, colored("Empty soul vessel", sated ? 0xD8A5B5 : 0x938894, true));
		lines.add(at++, Component.empty());
		lines.add(at++, colored(">200 HP soul  " + mark(FamiliarSignetItem.powerfulSoul(stack)),
				statusColor(FamiliarSignetItem.powerfulSoul(stack)), false));
		for (String id : CultAzazelBridge.requiredBossIds()) {
			boolean done = FamiliarSignetItem.bossSoul(stack, id);
			lines.add(at++, colored(CultAzazelBridge.bossLabel(id) + "  " + mark(done),
					statusColor(done), false));
		}
		// The cult requirement counts as met at 100 or more kills, and the raw count is shown, as
		// in "Cult  42/100".
		boolean cultDone = FamiliarSignetItem.cultKills(stack) >= 100;
		lines.add(at++, colored("Cult  " + FamiliarSignetItem.cultKills(stack) + "/100",
				cultDone ? 0xCFA7B1 : 0x8B818D, false));
		// The sated note goes after the requirements; `at` is not advanced because nothing follows
		// it.
		if (sated)
			lines.add(at, colored("Manipulator Stick required", 0xDDB0BE, false));
	}

	@SubscribeEvent
	public static void gatherTooltip(RenderTooltipEvent.GatherComponents event) {
		ItemStack stack = event.getItemStack();
		if (Screen.hasShiftDown() || !FamiliarSignetItem.isFinishedItem(stack)
				|| FamiliarSignetItem.stage(stack) != FamiliarSignetItem.Stage.BOUND) return;
		List<Either<FormattedText, TooltipComponent>> elements = event.getTooltipElements();
		// Keep the lore line directly below the display name.
		elements.add(Math.min(1, elements.size()), Either.right(new SoulLore()));
	}

	/**
	 * Carries no data; it only marks the spot where SoulLoreClient draws.
	 */
	private record SoulLore() implements TooltipComponent {}

	private record SoulLoreClient(SoulLore ignored) implements ClientTooltipComponent {
		@Override
		public int getHeight() { return 17; }

		@Override
		public int getWidth(Font font) {
			// Adds 6 pixels of padding on each side, matching the dx = x + 6 start in renderImage.
			return font.width(SOUL_LORE) + 12;
		}

		@Override
		public void renderImage(Font font, int x, int y, GuiGraphics g) {
			// Each character is drawn on its own so its colour and height can vary by index.
			// Letters in "demigod" and "souls" get a larger ripple, brighter colours and a wider
			// shimmer peak (exponent 9 instead of 16). While their shimmer exceeds 0.58 they also
			// get echo copies one pixel left and right.
			double t = tooltipTime();
			int dx = x + 6;
			int demigodStart = SOUL_LORE.indexOf("demigod");
			int demigodEnd = demigodStart + "demigod".length();
			int soulsStart = SOUL_LORE.lastIndexOf("souls");
			int soulsEnd = soulsStart + "souls".length();
			for (int i = 0; i < SOUL_LORE.length(); i++) {
				String ch = SOUL_LORE.substring(i, i + 1);
				boolean sacred = i >= demigodStart && i < demigodEnd
						|| i >= soulsStart && i < soulsEnd;
				double ripple = Math.sin(t * 0.18 - i * 0.62);
				double shimmer = Math.pow(0.5 + 0.5 * Math.sin(t * 0.27 - i * 0.91),
						sacred ? 9.0 : 16.0);
				double breath = 0.5 + 0.5 * Math.sin(t * 0.055 + i * 0.10);
				int base = sacred
						? blend(0x9D275F, 0xDF72D5, 0.25 + 0.75 * breath)
						: blend(0x725468, 0xB77B9D, 0.22 + 0.48 * breath);
				int color = blend(base, sacred ? 0xFFF0FB : 0xE8BFD3, shimmer * (sacred ? 0.92 : 0.28));
				int oy = sacred ? (int) Math.round(ripple * 1.45) : (int) Math.round(ripple * 0.45);
				Component glyph = Component.literal(ch).withStyle(style -> style
						.withColor(TextColor.fromRgb(color)).withItalic(true));
				if (sacred && shimmer > 0.58 && !ch.isBlank()) {
					// The echo alpha runs from 26 to 102 as shimmer goes from 0 to 1, so it is at
					// least 70 once the 0.58 threshold is passed.
					int echoAlpha = (int) (26.0 + 76.0 * shimmer);
					int echo = (echoAlpha << 24) | (blend(0x651342, 0xF16CE2, shimmer) & 0x00FFFFFF);
					g.drawString(font, glyph, dx - 1, y + 4 + oy, echo, false);
					g.drawString(font, glyph, dx + 1, y + 4 + oy, echo, false);
				}
				g.drawString(font, glyph, dx, y + 4 + oy, 0xFF000000 | color, false);
				// Glyph widths are added up one by one, so the line matches the width measured for
				// the whole string.
				dx += font.width(ch);
			}
			drawSoulMotes(g, font, x + 6, y, demigodStart, demigodEnd, t, 0);
			drawSoulMotes(g, font, x + 6, y, soulsStart, soulsEnd, t + 9.0, 1);
		}

		/**
		 * Draws five one-pixel motes over a word. Each mote's start point and sideways direction
		 * come from hash01 of the seed and index, so they stay fixed. Its age cycles from 0 to 1
		 * every 40 ticks, during which it rises up to 8 + 0.7i pixels, drifts (3 + i) × age
		 * sideways and fades.
		 */
		private static void drawSoulMotes(GuiGraphics g, Font font, int startX, int y, int wordStart, int wordEnd, double t, int seed) {
			int wordX = startX + font.width(SOUL_LORE.substring(0, wordStart));
			int wordW = font.width(SOUL_LORE.substring(wordStart, wordEnd));
			for (int i = 0; i < 5; i++) {
				double age = positiveMod(t * 0.025 + hash01(seed * 101L + i * 37L), 1.0);
				double origin = hash01(seed * 211L + i * 67L);
				double side = hash01(seed * 307L + i * 43L) < 0.5 ? -1.0 : 1.0;
				int px = (int) Math.round(wordX + origin * Math.max(1, wordW) + side * age * (3.0 + i));
				int py = (int) Math.round(y + 8.0 - age * (8.0 + i * 0.7) + Math.sin(t * 0.11 + i * 1.8) * 1.5);
				// Alpha falls from 145 at age 0 as (1 - age)^1.7, and motes with alpha of 3 or
				// less are skipped.
				int alpha = (int) Math.round(145.0 * Math.pow(1.0 - age, 1.7));
				if (alpha > 3) {
					int rgb = blend(0x8F1D5A, 0xF6A8F2, 1.0 - age);
					g.fill(px, py, px + 1, py + 1, (alpha << 24) | rgb);
				}
			}
		}
	}

	// Recolours the tooltip border and background according to the signet stage.

	@SubscribeEvent
	public static void tooltipColors(RenderTooltipEvent.Color event) {
		// The border pulses with a 0.065 rad-per-tick wave, a period of about 97 ticks. The two
		// border ends use opposite phases, p and 1 - p, and each stage has its own background.
		ItemStack stack = event.getItemStack();
		if (!FamiliarSignetItem.isSignet(stack)) return;
		double t = tooltipTime(), p = wave(t, 0.065);
		FamiliarSignetItem.Stage stage = FamiliarSignetItem.stage(stack);
		int a, b;
		if (stage == FamiliarSignetItem.Stage.BOUND && FamiliarSignetItem.isFinishedItem(stack)) {
			a = blend(0x79152D, 0xF04B67, p);
			b = blend(0x42101E, 0xA52640, 1.0 - p);
			event.setBackgroundStart(0xF20A060A);
			event.setBackgroundEnd(0xF414070D);
		} else if (stage == FamiliarSignetItem.Stage.SATED) {
			a = blend(0x7F4B60, 0xE29AAF, p);
			b = blend(0x49303E, 0xA85F76, 1.0 - p);
			event.setBackgroundStart(0xF20C090D);
			event.setBackgroundEnd(0xF3150E14);
		} else {
			a = blend(0x51495D, 0x998AAA, p);
			b = blend(0x332E3A, 0x665B72, 1.0 - p);
			event.setBackgroundStart(0xF20A090D);
			event.setBackgroundEnd(0xF3121017);
		}
		event.setBorderStart(0xFF000000 | a);
		event.setBorderEnd(0xFF000000 | b);
	}

	private static Component colored(String text, int rgb, boolean italic) {
		return Component.literal(text).withStyle(style -> style.withColor(TextColor.fromRgb(rgb)).withItalic(italic));
	}

	private static String mark(boolean value) { return value ? "✓" : "—"; }
	private static int statusColor(boolean value) { return value ? 0xCDA8B1 : 0x817984; }

	/** Tooltip animation clock in ticks; falls back to wall time when no level is loaded. */
	private static double tooltipTime() {
		// Adding the partial tick to the game time gives a smooth value for every frame.
		// Milliseconds divided by 50 keeps the same rate of 20 units per second.
		Minecraft mc = Minecraft.getInstance();
		return mc.level == null
				? System.currentTimeMillis() / 50.0
				: mc.level.getGameTime() + mc.getTimer().getGameTimeDeltaPartialTick(false);
	}

	private static double wave(double t, double speed) {
		return 0.5 + 0.5 * Math.sin(t * speed);
	}

	/**
	 * Interpolates each RGB channel linearly, with t clamped to 0–1, and drops alpha, so callers
	 * OR it back in. For example, blending 0x000000 toward 0xFF0000 at 0.5 gives 0x7F0000 because
	 * of truncation.
	 */
	private static int blend(int a, int b, double t) {
		t = Math.max(0.0, Math.min(1.0, t));
		int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
		int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
		int r = (int) (ar + (br - ar) * t);
		int g = (int) (ag + (bg - ag) * t);
		int blue = (int) (ab + (bb - ab) * t);
		return (r << 16) | (g << 8) | blue;
	}

	/**
	 * Java's % keeps the sign of the dividend, so -0.25 % 1 gives -0.25, which is shifted here to
	 * 0.75.
	 */
	private static double positiveMod(double value, double mod) {
		double r = value % mod;
		return r < 0.0 ? r + mod : r;
	}

	/**
	 * Mixes the bits with the 64-bit MurmurHash3 finalizer, then divides the low 53 bits by 2^53.
	 * The result is a repeatable value in [0, 1) for each input.
	 */
	private static double hash01(long value) {
		long x = value;
		x ^= x >>> 33; x *= 0xff51afd7ed558ccdL;
		x ^= x >>> 33; x *= 0xc4ceb9fe1a85ec53L;
		x ^= x >>> 33;
		return (x & ((1L << 53) - 1L)) / (double) (1L << 53);
	}

	/**
	 * The packet receivers pass effect data straight on to the soul and beam effect clients.
	 */
	public static void receiveSoul(FamiliarNetwork.SoulFx packet) { SoulExtractionClient.add(packet); }
	public static void receiveSpecial(FamiliarNetwork.SpecialFx packet) { SoulExtractionClient.addSpecial(packet); }
	public static void receiveBeam(FamiliarNetwork.BeamFx packet) { FamiliarBeamVfxClient.accept(packet); }

}
