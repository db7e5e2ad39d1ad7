/*
 * Replaces the signet item's tooltip with one custom component that draws animated lore text per
 * character, particles around the "chaos god" phrase and, while Shift is held, a list of ability
 * rows. The text handler and the gather handler both trim everything after the first line, then
 * gather appends a RiftglassBody marker, which Setup's registration turns into a
 * RiftglassBodyClient that measures and draws the body. A separate handler animates the border
 * colors. All animation reads one clock from time(), and colors are packed 0xRRGGBB ints mixed by
 * blend, sineEase and ramp, with alpha OR'd in only at draw time.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy.client;

import com.github.prinevo.wrathofpaimon.paimon.spy.SpyContent;
import com.mojang.datafixers.util.Either;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.neoforged.neoforge.client.event.RenderTooltipEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * Tooltip do signet. Colors are sampled per character, then animated with a slow crest shimmer.
 */
@EventBusSubscriber(modid = "wrathofpaimon", value = Dist.CLIENT)
public final class RiftShardTooltipClient {

    /**
     * PREFIX, CHAOS and SUFFIX are drawn one after another on a single line, so getWidth adds
     * their widths and renderImage chains their end positions.
     */
    private static final String PREFIX = "a shard of a ";
    private static final String CHAOS = "chaos god";
    private static final String SUFFIX = ", once belonging to Paimon.";
    private static final String FRACTURE = "the fractures still bend toward places that aren't here.";
    private static final String SHIFT = "Hold Shift • abilities";

    private RiftShardTooltipClient() {
    }

    /**
     * Hide generic text: remove every line after the item name and let the custom body component provide the rest.
     */
    @SubscribeEvent
    public static void tooltip(ItemTooltipEvent event) {
        // The comparison is by item reference, so any other item's tooltip is left untouched.
        if (event.getItemStack().getItem() != SpyContent.signet()) return;
        List<Component> lines = event.getToolTip();
        while (lines.size() > 1) lines.remove(lines.size() - 1);
    }

    @SubscribeEvent
    public static void gather(RenderTooltipEvent.GatherComponents event) {
        if (event.getItemStack().getItem() != SpyContent.signet()) return;
        // Keeps only the first element, then adds the body as the right side of the Either so the
        // factory registered in Setup builds a RiftglassBodyClient from it.
        var elements = event.getTooltipElements();
        while (elements.size() > 1) elements.remove(elements.size() - 1);
        elements.add(Either.right(new RiftglassBody()));
    }

    @SubscribeEvent
    public static void tooltipColors(RenderTooltipEvent.Color event) {
        if (event.getItemStack().getItem() != SpyContent.signet()) return;
        double t = time();
        // frame swings between 0 and 1 with a period of 2π/0.055, about 114 ticks; end uses 1 -
        // frame, so the two border colors move in opposite directions.
        double frame = sineEase(0.5 + 0.5 * Math.sin(t * 0.055));
        int start = blend(0x8D1529, 0xF44B56, frame);
        int end = blend(0x5A1224, 0xB02B42, 1.0 - frame);
        // The background colors carry their own alpha bytes, while the borders are forced fully
        // opaque by OR'ing 0xFF000000 onto the 24-bit blend results.
        event.setBackgroundStart(0xF4090306);
        event.setBackgroundEnd(0xF3150509);
        event.setBorderStart(0xFF000000 | start);
        event.setBorderEnd(0xFF000000 | end);
    }

    /**
     * Carries no data; it only gives the factory a class to map.
     */
    private record RiftglassBody() implements TooltipComponent {
    }

    private record RiftglassBodyClient(RiftglassBody ignored) implements ClientTooltipComponent {

        @Override
        public int getHeight() {
            // Both branches read the Shift state at call time, just as getWidth and renderImage
            // do, so size and content switch together; with Shift the seventh ability row starts
            // 89 px below the top.
            return Screen.hasShiftDown() ? 104 : 42;
        }

        @Override
        public int getWidth(Font font) {
            // The ability strings here must match those drawn in renderImage, otherwise the
            // measured width no longer fits the widest row.
            int width = font.width(PREFIX) + font.width(CHAOS) + font.width(SUFFIX);
            width = Math.max(width, font.width(FRACTURE));
            if (Screen.hasShiftDown()) {
                width = Math.max(width, abilityWidth(font, "Blink", "Teleport to the block you're aiming at."));
                width = Math.max(width, abilityWidth(font, "Rewind", "Teleport to your previous Blink."));
                width = Math.max(width, abilityWidth(font, "Swap", "Swap places with the mob you're aiming at."));
                width = Math.max(width, abilityWidth(font, "Cross-Step", "Teleport behind the target and face it."));
                width = Math.max(width, abilityWidth(font, "Set Anchor", "Save your current position."));
                width = Math.max(width, abilityWidth(font, "Return Anchor", "Teleport to your saved anchor from any dimension."));
                width = Math.max(width, abilityWidth(font, "Phase", "Move through solid blocks. Space up, Shift down."));
            } else {
                width = Math.max(width, font.width(SHIFT));
            }
            return width + 2;
        }

        @Override
        public void renderImage(Font font, int x, int y, GuiGraphics g) {
            double t = time();
            int dx = x;
            // drawLore returns the x after its last glyph, which becomes the start of the chaos
            // phrase; the time offsets 7.5 and 11.0 keep the three lore runs out of step.
            dx = drawLore(font, g, PREFIX, dx, y + 2, t, 0x80656E, 0xB36F79, 0.45);
            int chaosStart = dx;
            int chaosWidth = font.width(CHAOS);
            // Auras are drawn before the chaos glyphs so they sit behind them, and cores are drawn
            // after so they sit on top.
            drawChaosParticles(g, chaosStart, y + 1, chaosWidth, 9, t);
            dx = drawChaos(font, g, CHAOS, dx, y + 2, t);
            drawChaosParticleCores(g, chaosStart, y + 1, chaosWidth, 9, t);
            drawLore(font, g, SUFFIX, dx, y + 2, t + 7.5, 0x91696B, 0xC18A76, 0.52);
            drawLore(font, g, FRACTURE, x, y + 14, t + 11.0, 0x6C5A69, 0xA85A6C, 0.60);
            if (!Screen.hasShiftDown()) {
                g.drawString(font, SHIFT, x, y + 31, 0xFF766A76, false);
                return;
            }
            // Ability rows are spaced 10 px apart, starting 29 px below the top.
            int rowY = y + 29;
            drawAbility(font, g, x, rowY, "Blink", "Teleport to the block you're aiming at.", t, 0);
            drawAbility(font, g, x, rowY + 10, "Rewind", "Teleport to your previous Blink.", t, 1);
            drawAbility(font, g, x, rowY + 20, "Swap", "Swap places with the mob you're aiming at.", t, 2);
            drawAbility(font, g, x, rowY + 30, "Cross-Step", "Teleport behind the target and face it.", t, 3);
            drawAbility(font, g, x, rowY + 40, "Set Anchor", "Save your current position.", t, 4);
            drawAbility(font, g, x, rowY + 50, "Return Anchor", "Teleport to your saved anchor from any dimension.", t, 5);
            drawAbility(font, g, x, rowY + 60, "Phase", "Move through solid blocks. Space up, Shift down.", t, 6);
        }
    }

    /**
     * Mirrors drawAbility's layout: name, then the " - " separator, then the description.
     */
    private static int abilityWidth(Font font, String name, String description) {
        return font.width(name) + font.width(" - ") + font.width(description);
    }

    /**
     * Draws one glyph at a time so each gets its own color, advancing by that glyph's width. fold
     * is a slow wave lagging 0.12 per character that places the base 12% to 64% of the way from
     * cold to warm. crest raised to the 13th power stays near zero except near the sine peak,
     * giving a narrow highlight that travels along the text; at its peak with amount 0.45 it
     * blends 0.1215 toward the highlight color.
     */
    private static int drawLore(Font font, GuiGraphics g, String text, int x, int y, double time, int cold, int warm, double amount) {
        int dx = x;
        for (int i = 0; i < text.length(); i++) {
            String ch = text.substring(i, i + 1);
            double fold = sineEase(0.5 + 0.5 * Math.sin(time * 0.033 - i * 0.12));
            double crest = Math.pow(0.5 + 0.5 * Math.sin(time * 0.098 - i * 0.54), 13.0);
            int base = blend(cold, warm, 0.12 + 0.52 * fold);
            int color = blend(base, 0xF0B6A8, crest * 0.27 * amount);
            final int textColor = color;
            g.drawString(font, Component.literal(ch).withStyle(style -> style.withItalic(true)), dx, y, 0xFF000000 | textColor, false);
            dx += font.width(ch);
        }
        return dx;
    }

    /**
     * Time is split into 46-tick cycles, and the glitch is active only during the first 2.25 ticks
     * of each. The per-character roll is seeded by cycle and index, so the displaced glyphs stay
     * fixed within a cycle and change between cycles. Glyphs with a roll above 0.68 shift 1 px
     * horizontally, to the right if above 0.84 and to the left otherwise, and some also drop 1 px.
     */
    private static int drawChaos(Font font, GuiGraphics g, String text, int x, int y, double time) {
        int dx = x;
        long fractureCycle = (long) Math.floor(time / 46.0);
        double fracture = positiveMod(time, 46.0);
        for (int i = 0; i < text.length(); i++) {
            String ch = text.substring(i, i + 1);
            double field = sineEase(0.5 + 0.5 * Math.sin(time * 0.07 - i * 0.61));
            double mote = sineEase(0.5 + 0.5 * Math.sin(time * 0.133 + i * 0.21));
            double crest = Math.pow(0.5 + 0.5 * Math.sin(time * 0.198 - i * 0.93), 16.0);
            int base = blend(0x7B0B1F, 0xEC3348, field);
            base = blend(base, 0xFF6670, 0.13 * mote);
            int color = blend(base, 0xFFE0C8, crest * 0.63);
            int ox = 0;
            int oy = 0;
            if (fracture < 2.25) {
                double roll = hash01(fractureCycle * 97L + i * 31L + 11L);
                if (roll > 0.68) {
                    ox = roll > 0.84 ? 1 : -1;
                    oy = hash01(fractureCycle * 43L + i * 17L) > 0.72 ? 1 : 0;
                }
            }
            final int textColor = color;
            Component glyph = Component.literal(ch).withStyle(style -> style.withItalic(true));
            // Three faint shadow copies, at alpha 0x34, go left, right and below, tinted halfway
            // toward the glyph color; a displaced glyph also gets an echo at the opposite offset
            // on the undropped baseline.
            int shadow = 0x34000000 | (blend(0x4A0715, textColor, 0.52) & 0xFFFFFF);
            g.drawString(font, glyph, dx - 1, y + oy, shadow, false);
            g.drawString(font, glyph, dx + 1, y + oy, shadow, false);
            g.drawString(font, glyph, dx, y + oy + 1, shadow, false);
            g.drawString(font, glyph, dx + ox, y + oy, 0xFF000000 | textColor, false);
            if (ox != 0) {
                int echo = 0x68000000 | (blend(0x9A1128, 0xFF5361, crest) & 0xFFFFFF);
                g.drawString(font, glyph, dx - ox, y, echo, false);
            }
            dx += font.width(ch);
        }
        return dx;
    }

    /**
     * Draws 18 particles whose start phase, angle, distance of 3 to 13.5 px and start point inside
     * the phrase box all come from fixed per-index hashes. age loops from 0 to 1 every 1/0.036,
     * about 27.8 ticks, and easeOutCubic moves each particle outward from its base; each aura is a
     * 3×3 square centered on its point.
     */
    private static void drawChaosParticles(GuiGraphics g, int x, int y, int width, int height, double time) {
        for (int i = 0; i < 18; i++) {
            double age = positiveMod(time * 0.036 + hash01(i * 131L + 17L), 1.0);
            double angle = hash01(i * 197L + 53L) * Math.PI * 2.0;
            double distance = 3.0 + hash01(i * 83L + 7L) * 10.5;
            double eased = easeOutCubic(age);
            double baseX = x + 1.0 + hash01(i * 61L + 29L) * Math.max(1.0, width - 2.0);
            double baseY = y + 1.0 + hash01(i * 47L + 19L) * Math.max(1.0, height - 2.0);
            int px = (int) Math.round(baseX + Math.cos(angle) * distance * eased);
            int py = (int) Math.round(baseY + Math.sin(angle) * distance * eased);
            // Soft outer aura, fading out over the particle's life.
            double midAlpha = Math.pow(1.0 - age, 2.0);
            int alpha = Mth.clamp((int) Math.round(92.0 * midAlpha), 0, 92);
            int color = blend(0x6C091B, 0xF23B4D, Math.pow(1.0 - age, 0.55));
            int c = (alpha << 24) | (color & 0xFFFFFF);
            g.fill(px - 1, py - 1, px + 2, py + 2, c);
        }
    }

    /**
     * Must use the same hash seeds and formulas as drawChaosParticles so each core lands on its
     * aura; changing only one of the two pulls them apart.
     */
    private static void drawChaosParticleCores(GuiGraphics g, int x, int y, int width, int height, double time) {
        for (int i = 0; i < 18; i++) {
            double age = positiveMod(time * 0.036 + hash01(i * 131L + 17L), 1.0);
            double angle = hash01(i * 197L + 53L) * Math.PI * 2.0;
            double distance = 3.0 + hash01(i * 83L + 7L) * 10.5;
            double eased = easeOutCubic(age);
            double baseX = x + 1.0 + hash01(i * 61L + 29L) * Math.max(1.0, width - 2.0);
            double baseY = y + 1.0 + hash01(i * 47L + 19L) * Math.max(1.0, height - 2.0);
            int px = (int) Math.round(baseX + Math.cos(angle) * distance * eased);
            int py = (int) Math.round(baseY + Math.sin(angle) * distance * eased);
            // Bright core drawn over the text, fading with age.
            double coreAlpha = Math.pow(1.0 - age, 1.55);
            int alpha = Mth.clamp((int) Math.round(235.0 * coreAlpha), 0, 235);
            int color = blend(0xA00E28, 0xFF5360, Math.pow(1.0 - age, 0.42));
            // Light tint while the particle is still fresh.
            if (age < 0.15) color = blend(color, 0xFFD4C7, (0.15 - age) / 0.15 * 0.35);
            int c = (alpha << 24) | (color & 0xFFFFFF);
            // A core is 2×2 only in the first 13% of its life and only for particles whose hash
            // exceeds 0.62; otherwise it is a single pixel.
            int size = age < 0.13 && hash01(i * 23L + 3L) > 0.62 ? 2 : 1;
            g.fill(px, py, px + size, py + size, c);
        }
    }

    private static void drawAbility(Font font, GuiGraphics g, int x, int y, String name, String description, double time, int index) {
        // Offsetting each row's time by index keeps the rows out of phase; the description runs at
        // 0.72 speed with a weaker highlight of 0.22.
        int dx = drawAnimatedText(font, g, name, x, y, time + index * 3.25, 0xD12D49, 0xA04D74, 0xE4A24E, 0.72, false);
        g.drawString(font, " - ", dx, y, 0xFF6F6874, false);
        dx += font.width(" - ");
        drawAnimatedText(font, g, description, dx, y, time * 0.72 + index * 2.0, 0x9E979F, 0xC3A0A2, 0xBBAE93, 0.22, false);
    }

    /**
     * ramp cycles the base color from cold to hot to ivory and back; the phase advances 0.04 per
     * tick and 0.073 per character, so one full cycle of 3 units takes 75 ticks. The crest
     * highlight works as in drawLore, with a sharper exponent of 12.
     */
    private static int drawAnimatedText(Font font, GuiGraphics g, String text, int x, int y, double time, int cold, int hot, int ivory, double amount, boolean bold) {
        int dx = x;
        for (int i = 0; i < text.length(); i++) {
            String ch = text.substring(i, i + 1);
            int base = ramp(time * 0.040 + i * 0.073, cold, hot, ivory);
            double crest = Math.pow(0.5 + 0.5 * Math.sin(time * 0.142 - i * 0.67), 12.0);
            int color = blend(base, 0xFFF0DD, crest * 0.58 * amount);
            final int textColor = color;
            g.drawString(font, Component.literal(ch).withStyle(style -> style.withBold(bold)), dx, y, 0xFF000000 | textColor, false);
            dx += font.width(ch);
        }
        return dx;
    }

    private static double time() {
        Minecraft mc = Minecraft.getInstance();
        // Returns game ticks plus the partial tick while a level is loaded; otherwise the wall
        // clock divided by 50 ms keeps the same scale of 20 units per second, so every per-tick
        // rate constant still applies.
        return mc.level == null
                ? System.currentTimeMillis() / 50.0
                : mc.level.getGameTime() + mc.getTimer().getGameTimeDeltaPartialTick(false);
    }

    /**
     * Mixes the bits with xor-shift and multiply rounds, then keeps the low 53 bits and divides by
     * 2^53. That matches a double's mantissa, so the result is exact and always in [0, 1).
     */
    private static double hash01(long value) {
        long x = value;
        x ^= x >>> 33;
        x *= 0xff51afd7ed558ccdL;
        x ^= x >>> 33;
        x *= 0xc4ceb9fe1a85ec53L;
        x ^= x >>> 33;
        return (x & ((1L << 53) - 1)) / (double) (1L << 53);
    }

    private static double easeOutCubic(double t) {
        // Clamps, then returns 1 - (1 - t)^3; t = 0.5 gives 0.875, so particles cover most of
        // their distance early in life.
        double q = 1.0 - Mth.clamp(t, 0.0, 1.0);
        return 1.0 - q * q * q;
    }

    private static int ramp(double phase, int cold, int hot, int ivory) {
        // Splits the phase modulo 3 into three eased segments; for example, phase 1.5 gives
        // blend(hot, ivory, 0.5).
        phase = positiveMod(phase, 3.0);
        if (phase < 1.0) return blend(cold, hot, sineEase(phase));
        if (phase < 2.0) return blend(hot, ivory, sineEase(phase - 1.0));
        return blend(ivory, cold, sineEase(phase - 2.0));
    }

    private static double positiveMod(double value, double mod) {
        // Java's % keeps the dividend's sign, so -1 % 46 is -1 and is corrected here to 45.
        double r = value % mod;
        return r < 0.0 ? r + mod : r;
    }

    /**
     * Smooth sinusoidal ease over [0, 1].
     */
    private static double sineEase(double t) {
        // Maps 0 to 0, 0.5 to 0.5 and 1 to 1, flat at both ends; inputs outside [0, 1] are clamped
        // first.
        t = Mth.clamp(t, 0.0, 1.0);
        return 0.5 - 0.5 * Math.cos(Math.PI * t);
    }

    private static int blend(int a, int b, double t) {
        // Interpolates each channel linearly and truncates toward zero, dropping any alpha in the
        // inputs; callers OR in their own. For example, blend(0x000000, 0xFF0000, 0.5) gives r =
        // 127 and returns 0x7F0000.
        t = Mth.clamp(t, 0.0, 1.0);
        int ar = (a >> 16) & 0xFF;
        int ag = (a >> 8) & 0xFF;
        int ab = a & 0xFF;
        int br = (b >> 16) & 0xFF;
        int bg = (b >> 8) & 0xFF;
        int bb = b & 0xFF;
        int r = (int) (ar + (br - ar) * t);
        int g = (int) (ag + (bg - ag) * t);
        int blue = (int) (ab + (bb - ab) * t);
        return (r << 16) | (g << 8) | blue;
    }

    /**
     * Registration events fire on the mod bus, while the outer class uses the default game bus, so
     * the factory is registered from this separate subscriber.
     */
    @EventBusSubscriber(modid = "wrathofpaimon", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void tooltipFactories(RegisterClientTooltipComponentFactoriesEvent event) {
            event.register(RiftglassBody.class, RiftglassBodyClient::new);
        }
    }
}
