/*
 * Adds animated affix tooltips on the client for item stacks that carry affix data. The gather
 * handler inserts an AffixTooltip just below the item name, and the factory registered in Setup
 * turns it into a ClientAffixTooltip that draws the affix name glyph by glyph, then either a Shift
 * hint or the normalized stat line. The colour handler tints the tooltip frame for the same
 * stacks. Every effect is recomputed each frame from the name, the rarity and time(), through a
 * VisualProfile that profile() derives deterministically from the name; no mutable state is shared
 * between calls.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.client;

import com.github.prinevo.wrathofpaimon.paimon.spy.SpyContent;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.AffixData;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.ForgeRarity;
import com.mojang.datafixers.util.Either;

import java.util.Locale;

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
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RenderTooltipEvent;

/** Client affix tooltip: animated per-glyph affix names and rarity-tinted tooltip frames. */
@EventBusSubscriber(modid = "wrathofpaimon", value = Dist.CLIENT)
public final class ForgeClient {
  /**
   * Drawn on the second row while Shift is up. getWidth measures this same string, so the two must
   * stay in step or the row gets clipped.
   */
  private static final String SHIFT = "Hold Shift \u2022 details";

  private ForgeClient() {}

  @SubscribeEvent
  public static void gather(RenderTooltipEvent.GatherComponents event) {
    AffixData roll = AffixData.read(event.getItemStack());
    // A null read means the stack has no affix, and the tooltip is left as it is.
    if (roll == null) return;
    String stat = roll.affix().stat(roll.power());
    // A null stat becomes empty so normalizeStat and the isBlank check in renderImage never see
    // null. With a blank stat, holding Shift shows no second row.
    if (stat == null) stat = "";
    stat = normalizeStat(stat);
    // Index 1 places the block right after the item name. An empty list gives index 0, so the add
    // never goes out of bounds.
    int at = Math.min(1, event.getTooltipElements().size());
    // The right side of the Either carries a TooltipComponent, which the factory registered in
    // Setup turns into a ClientAffixTooltip.
    event.getTooltipElements().add(at, Either.right(new AffixTooltip(roll.rarity(), roll.affix().name(), stat)));
  }

  @SubscribeEvent
  public static void tooltipColors(RenderTooltipEvent.Color event) {
    AffixData roll = AffixData.read(event.getItemStack());
    if (roll == null) return;

    // The pulse is eased into 0..1, and the two borders blend with opposite weights so their
    // colours trade places. For MYTHIC the rate is 0.048 × 1.18 ≈ 0.0566 rad per unit, a cycle of
    // about 111 units (ticks).
    double t = time();
    int primaryColor = primary(roll.rarity());
    int secondaryColor = secondary(roll.rarity());
    double pulse = sineEase(0.5 + 0.5 * Math.sin(t * speed(roll.rarity()) * 1.18));

    event.setBackgroundStart(0xee08070a);
    event.setBackgroundEnd(0xf00e090d);
    // blend returns bare RGB, so opaque alpha is ORed in here.
    event.setBorderStart(0xff000000 | blend(primaryColor, secondaryColor, pulse));
    event.setBorderEnd(0xff000000 | blend(secondary(roll.rarity()), tertiary(roll.rarity()), 1.0 - pulse));
  }

  private record AffixTooltip(ForgeRarity rarity, String name, String stat) implements TooltipComponent {}

  private record ClientAffixTooltip(AffixTooltip data) implements ClientTooltipComponent {
    @Override public int getHeight() { return 23; }
    /**
     * Width follows the row that renderImage will pick. The name width is scaled, rounded up and
     * padded by nameExtraWidth to leave room for glyph offsets and echoes. For "Cadence" with a
     * font width of 40, that is ceil(44.0) = 44 plus the padding.
     */
    @Override public int getWidth(Font font) {
      String second = Screen.hasShiftDown() ? data.stat() : SHIFT;
      float scale = nameScale(data.name());
      int nameWidth = (int) Math.ceil(font.width(data.name()) * scale) + nameExtraWidth(data.name(), data.rarity());
      return Math.max(nameWidth, font.width(second)) + 2;
    }

    @Override public void renderImage(Font font, int x, int y, GuiGraphics g) {
      double t = time();
      drawAffixName(font, g, data.rarity(), data.name(), x, y, t);
      if (!Screen.hasShiftDown()) {
        g.drawString(font, SHIFT, x, y + 13, 0xff77747d, false);
      } else if (!data.stat().isBlank()) {
        // The +8 time offset keeps the stat colour cycle out of phase with the name.
        drawAffixStat(font, g, data.rarity(), data.stat(), x, y + 13, t + 8.0);
      }
    }
  }

  /**
   * Each constant picks a branch in glyphMotion, drawProfileEcho, nameColor and
   * drawProfileDecorations. A constant with no branch in one of them falls through to no effect or
   * a default there.
   */
  private enum Motion { RIPOSTE, CADENCE, THUNDER, ECHO, SHATTER, EXECUTION, BULWARK, OVERSTEP, BLOOD, EMBER,
    VOID, WAVE, SNAP, DRIFT, TWITCH, BREATH }

  /**
   * speedMul and phase turn global time into a per-name clock, amplitudeMul scales the offsets,
   * and reverse flips crest direction and echo side.
   */
  private record VisualProfile(Motion motion, long seed, double speedMul, double phase, double amplitudeMul,
                               boolean reverse) {}

  /**
   * Pushes one pose that holds the tooltip origin and the name scale, so all glyph positions are
   * in unscaled font units. Per glyph the layers go aura, echo, main glyph, and later draws sit on
   * top. The final popPose must match the first push.
   */
  private static void drawAffixName(Font font, GuiGraphics g, ForgeRarity rarity, String text, int x, int y,
                                    double time) {
    VisualProfile profile = profile(text);
    float scale = nameScale(text);
    g.pose().pushPose();
    g.pose().translate(x, y, 0);
    g.pose().scale(scale, scale, 1);

    float dx = 0;
    // Tier thresholds compare ordinals, so they follow ForgeRarity's declaration order.
    int tier = rarity.ordinal();
    boolean bold = tier >= ForgeRarity.LEGENDARY.ordinal();
    for (int i = 0; i < text.length(); i++) {
      String ch = text.substring(i, i + 1);
      float cw = font.width(ch);
      GlyphMotion motion = glyphMotion(profile, rarity, time, i, text.length());
      int color = nameColor(rarity, profile, time, i, text.length());
      Component glyph = Component.literal(ch).withStyle(s -> s.withBold(bold));

      // The translucent aura sits 0.65 px lower under the glyph. RIPOSTE skips it.
      if (tier >= ForgeRarity.RARE.ordinal() && profile.motion() != Motion.RIPOSTE) {
        int auraColor = blend(primary(rarity), color, 0.42);
        int auraAlpha = switch (rarity) {
          case RARE -> 18;
          case EPIC -> 24;
          case LEGENDARY -> 29;
          case MYTHIC -> 34;
          default -> 12;
        };
        // Alpha goes in the top byte. RARE's 18 gives 0x12 over the blended RGB.
        int aura = (auraAlpha << 24) | (auraColor & 0x00ffffff);
        g.pose().pushPose();
        g.pose().translate(dx + motion.x(), motion.y() + 0.65f, 0);
        g.pose().scale(motion.scale(), motion.scale(), 1);
        g.drawString(font, glyph, 0, 0, aura, false);
        g.pose().popPose();
      }

      // Drawn between the aura and the main glyph so the glyph stays uppermost.
      drawProfileEcho(font, g, rarity, profile, glyph, dx, motion, time, i, text.length());

      g.pose().pushPose();
      g.pose().translate(dx + motion.x(), motion.y(), 0);
      g.pose().scale(motion.scale(), motion.scale(), 1);
      g.drawString(font, glyph, 0, 0, 0xff000000 | color, false);
      g.pose().popPose();

      // Advances by the plain character's width, independent of the glyph's animated offset and
      // scale.
      dx += cw;
    }

    // Decorations use the text's font width inside the scaled pose, so they span the name as
    // drawn.
    drawProfileDecorations(g, font.width(text), rarity, profile, time);
    g.pose().popPose();
  }

  private record GlyphMotion(float x, float y, float scale) {}

  /**
   * COMMON returns the identity. Otherwise rarityAmp is the rarity base times amplitudeMul
   * (0.82–1.16). EPIC with amplitudeMul 1.0 gives 0.58, so WAVE moves glyphs at most ±0.28 px
   * vertically.
   */
  private static GlyphMotion glyphMotion(VisualProfile profile, ForgeRarity rarity, double time, int i, int length) {
    int tier = rarity.ordinal();
    if (tier <= ForgeRarity.COMMON.ordinal()) {
      return new GlyphMotion(0, 0, 1);
    }

    double t = time * profile.speedMul() + profile.phase();
    double rarityAmp = switch (rarity) {
      case UNCOMMON -> 0.20;
      case RARE -> 0.38;
      case EPIC -> 0.58;
      case LEGENDARY -> 0.78;
      case MYTHIC -> 1.00;
      // This case never runs because of the early return, but the enum switch expression has no
      // default and must cover every constant.
      case COMMON -> 0.0;
    } * profile.amplitudeMul();

    double x = 0;
    double y = 0;
    double scale = 1.0;

    switch (profile.motion()) {
      case RIPOSTE -> {
        // A crest travels across the letters and nudges each one right and up as it passes.
        double sweep = travelingCrest(t * 0.11, i, length, profile.reverse());
        x = sweep * 0.22 * rarityAmp;
        y = -sweep * 0.16 * rarityAmp;
        if (tier >= ForgeRarity.LEGENDARY.ordinal()) {
          scale += sweep * 0.018;
        }
      }
      case CADENCE -> {
        // Cubing the positive half of the sine turns it into short beats. The 0.72 lag per letter
        // rolls each beat along the word.
        double beat = Math.max(0, Math.sin(t * 0.42 - i * 0.72));
        beat = beat * beat * beat;
        y = -beat * 0.95 * rarityAmp;
        scale += beat * (0.018 + tier * 0.006);
      }
      case THUNDER -> {
        // Bursts recur every 13–16 units, the low two seed bits adding 0–3. The jitter keys on
        // floor(t*3) and floor(t*4), so offsets hold steady between those steps instead of
        // changing every frame.
        double burst = pulseWindow(t, 13.0 + (profile.seed() & 3), 0.17);
        if (burst > 0) {
          double hx = hashSigned(profile.seed() + i * 47L + (long) Math.floor(t * 3.0));
          double hy = hashSigned(profile.seed() + i * 83L + (long) Math.floor(t * 4.0) + 7);
          x = hx * rarityAmp * burst * 1.05;
          y = hy * rarityAmp * burst * 0.75;
        }
      }
      case ECHO -> y = Math.sin(t * 0.13 - i * 0.43) * rarityAmp * 0.25;
      case SHATTER -> {
        double crack = pulseWindow(t + i * 0.43, 19.0, 0.12);
        // Each letter's crack is staggered by index, and only letters whose seeded hash exceeds
        // 0.42 move.
        if (crack > 0 && hash01(profile.seed() + i * 61L) > 0.42) {
          x = hashSigned(profile.seed() + i * 13L) * rarityAmp * crack;
          y = hashSigned(profile.seed() + i * 17L) * rarityAmp * crack * 0.55;
        }
      }
      case EXECUTION -> {
        double drop = travelingCrest(t * 0.09, i, length, false);
        y = drop * 0.52 * rarityAmp;
        scale += drop * 0.012 * tier;
      }
      case BULWARK -> {
        double breath = 0.5 + 0.5 * Math.sin(t * 0.09 + i * 0.08);
        scale += breath * rarityAmp * 0.006;
      }
      case OVERSTEP -> {
        x = Math.sin(t * 0.12 - i * 0.58) * rarityAmp * 0.48;
        y = Math.sin(t * 0.18 - i * 0.31) * rarityAmp * 0.16;
      }
      case BLOOD -> y = Math.sin(t * 0.075 + i * 0.33) * rarityAmp * 0.22;
      case EMBER -> {
        double flicker = Math.max(0.0, Math.sin(t * 0.19 + i * 1.37));
        y = -flicker * flicker * rarityAmp * 0.40;
      }
      case VOID -> {
        double tear = pulseWindow(t + i * 0.21, 31.0, 0.10);
        // Below EPIC, VOID has no positional effect.
        if (tier >= ForgeRarity.EPIC.ordinal() && tear > 0) {
          x = hashSigned(profile.seed() + i * 31L) * rarityAmp * tear * 0.72;
        }
      }
      // The per-letter phase step lies between 0.42 and 0.67, chosen by the seed.
      case WAVE -> y = Math.sin(t * 0.12 - i * (0.42 + hash01(profile.seed()) * 0.25)) * rarityAmp * 0.48;
      case SNAP -> {
        double snap = pulseWindow(t + i * 0.17, 17.0 + hash01(profile.seed()) * 9.0, 0.10);
        y = -snap * rarityAmp * 0.65;
        scale += snap * rarityAmp * 0.018;
      }
      case DRIFT -> {
        x = Math.sin(t * 0.073 + i * 0.49) * rarityAmp * 0.28;
        y = Math.cos(t * 0.061 + i * 0.37) * rarityAmp * 0.20;
      }
      case TWITCH -> {
        double gate = pulseWindow(t, 23.0 + hash01(profile.seed()) * 8.0, 0.08);
        // Casting t to long truncates it, so the twitch direction changes once per whole time
        // unit.
        if (gate > 0) x = hashSigned(profile.seed() + i * 101L + (long) t) * rarityAmp * gate * 0.72;
      }
      case BREATH -> {
        double breathe = 0.5 + 0.5 * Math.sin(t * 0.071 - i * 0.10);
        scale += breathe * rarityAmp * 0.010;
      }
    }

    return new GlyphMotion((float) x, (float) y, (float) scale);
  }

  /**
   * EPIC and above get a second translucent copy offset by (ex, ey), coloured secondary unless a
   * branch overrides it. A branch that leaves alpha at 0 draws nothing.
   */
  private static void drawProfileEcho(Font font, GuiGraphics g, ForgeRarity rarity, VisualProfile profile,
                                      Component glyph, float dx, GlyphMotion motion, double time, int i, int length) {
    int tier = rarity.ordinal();
    if (tier < ForgeRarity.EPIC.ordinal()) return;

    double t = time * profile.speedMul() + profile.phase();
    float ex = 0;
    float ey = 0;
    int alpha = 0;
    int color = secondary(rarity);

    switch (profile.motion()) {
      case RIPOSTE -> {
        double crest = travelingCrest(t * 0.11, i, length, profile.reverse());
        if (crest > 0.10) {
          ex = -0.80f * (float) crest;
          ey = 0.25f * (float) crest;
          alpha = (int) (38.0 * crest * rarityLayer(rarity));
          color = 0xd8f4ff;
        }
      }
      case THUNDER -> {
        double burst = pulseWindow(t, 13.0 + (profile.seed() & 3), 0.17);
        if (burst > 0) {
          // Even letters split left and odd letters right, in cyan and white.
          ex = ((i & 1) == 0 ? -1f : 1f) * (float) burst;
          alpha = (int) (74.0 * burst * rarityLayer(rarity));
          color = (i & 1) == 0 ? 0x63e9ff : 0xdfffff;
        }
      }
      case ECHO -> {
        ex = -1.0f - (tier >= ForgeRarity.LEGENDARY.ordinal() ? 0.35f : 0);
        alpha = tier >= ForgeRarity.MYTHIC.ordinal() ? 66 : 43;
      }
      case SHATTER, VOID -> {
        double tear = pulseWindow(t + i * 0.23, profile.motion() == Motion.VOID ? 31.0 : 19.0, 0.11);
        if (tear > 0) {
          ex = hashSigned(profile.seed() + i * 43L) > 0 ? 1f : -1f;
          alpha = (int) (70.0 * tear * rarityLayer(rarity));
        }
      }
      case EXECUTION -> {
        double crest = travelingCrest(t * 0.09, i, length, false);
        if (crest > 0.25) {
          ey = -1.0f;
          alpha = (int) (48.0 * crest * rarityLayer(rarity));
          color = 0xffdfd0;
        }
      }
      case OVERSTEP -> {
        ex = -1.0f;
        alpha = tier >= ForgeRarity.LEGENDARY.ordinal() ? 45 : 29;
      }
      // For the remaining motions, LEGENDARY and above echo only letters whose hash exceeds 0.58,
      // on the side given by reverse.
      default -> {
        if (tier >= ForgeRarity.LEGENDARY.ordinal() && hash01(profile.seed() + i * 17L) > 0.58) {
          ex = profile.reverse() ? 1f : -1f;
          alpha = tier == ForgeRarity.MYTHIC.ordinal() ? 40 : 24;
        }
      }
    }

    if (alpha <= 0) return;
    // The clamp keeps alpha within one byte. The largest value here is 74 × 1.0 × 1.0 = 74.
    int argb = (Mth.clamp(alpha, 0, 255) << 24) | (color & 0x00ffffff);
    g.pose().pushPose();
    g.pose().translate(dx + motion.x() + ex, motion.y() + ey, 0);
    g.pose().scale(motion.scale(), motion.scale(), 1);
    g.drawString(font, glyph, 0, 0, argb, false);
    g.pose().popPose();
  }

  /**
   * LEGENDARY and above draw 1×1 specks in the scaled name space, with y relative to the name's
   * top. count starts at 1, or 3 for MYTHIC.
   */
  private static void drawProfileDecorations(GuiGraphics g, int width, ForgeRarity rarity, VisualProfile profile,
                                             double time) {
    int tier = rarity.ordinal();
    if (tier < ForgeRarity.LEGENDARY.ordinal()) return;
    double t = time * profile.speedMul() + profile.phase();
    int count = rarity == ForgeRarity.MYTHIC ? 3 : 1;

    if (profile.motion() == Motion.THUNDER) {
      double burst = pulseWindow(t, 13.0 + (profile.seed() & 3), 0.17);
      if (burst <= 0) return;
      // Bursts add sparks: 2 for LEGENDARY, 5 for MYTHIC. Because the epoch is floor(t*2), the
      // sparks jump to new seeded positions twice per unit. Math.max(1, width) keeps a range for
      // an empty name.
      count += rarity == ForgeRarity.MYTHIC ? 2 : 1;
      for (int n = 0; n < count; n++) {
        long epoch = (long) Math.floor(t * 2.0);
        float px = (float) (hash01(profile.seed() + epoch * 97L + n * 19L) * Math.max(1, width));
        float py = (float) (-2.0 + hash01(profile.seed() + epoch * 53L + n * 31L) * 12.0);
        int c = n % 2 == 0 ? 0xc8efffff : 0xa55ce7ff;
        g.fill(Math.round(px), Math.round(py), Math.round(px) + 1, Math.round(py) + 1, c);
      }
    } else if (profile.motion() == Motion.CADENCE) {
      // This beat has no per-letter lag, so three dots flash above the centre together whenever
      // the beat reaches 0.72.
      double beat = Math.max(0, Math.sin(t * 0.42));
      if (beat < 0.72) return;
      int c = rarity == ForgeRarity.MYTHIC ? 0xa8ffffff : 0x78ffffff;
      int center = width / 2;
      g.fill(center - 3, -2, center - 2, 0, c);
      g.fill(center, -3, center + 1, 0, c);
      g.fill(center + 3, -2, center + 4, 0, c);
    } else if (profile.motion() == Motion.SHATTER || profile.motion() == Motion.VOID) {
      double crack = pulseWindow(t, profile.motion() == Motion.VOID ? 31.0 : 19.0, 0.10);
      if (crack <= 0) return;
      long epoch = (long) Math.floor(t);
      for (int n = 0; n < count + 1; n++) {
        int px = (int) (hash01(profile.seed() + epoch * 71L + n * 11L) * Math.max(1, width));
        int py = (int) (hash01(profile.seed() + epoch * 37L + n * 29L) * 8.0);
        // Speck alpha runs from 48 up to 144 at the crack's peak, and odd specks are two pixels
        // wide.
        int c = (int) (48.0 + 96.0 * crack);
        g.fill(px, py, px + 1 + (n & 1), py + 1, (c << 24) | (secondary(rarity) & 0x00ffffff));
      }
    } else if (profile.motion() == Motion.EMBER || profile.motion() == Motion.BLOOD) {
      long epoch = (long) Math.floor(t * 0.45);
      for (int n = 0; n < count; n++) {
        // Each particle's age cycles from 0 to 1, offset by its own hash. Embers rise from y 7
        // towards -2 and blood falls from 1 to 11, fading from alpha 85. At age 0.5 an ember sits
        // at y 2 with alpha 42.
        double age = positiveMod(t * 0.055 + hash01(profile.seed() + n * 41L), 1.0);
        int px = (int) (hash01(profile.seed() + epoch * 43L + n * 17L) * Math.max(1, width));
        int py = profile.motion() == Motion.EMBER ? (int) (7.0 - age * 9.0) : (int) (1.0 + age * 10.0);
        int alpha = (int) (85.0 * (1.0 - age));
        int c = profile.motion() == Motion.EMBER ? 0xffb24a : 0xd82c4c;
        g.fill(px, py, px + 1, py + 1, (alpha << 24) | c);
      }
    } else if (rarity == ForgeRarity.MYTHIC && (profile.seed() & 3) == 0) {
      long epoch = (long) Math.floor(t * 0.5);
      for (int n = 0; n < 2; n++) {
        int px = (int) (hash01(profile.seed() + epoch * 101L + n * 23L) * Math.max(1, width));
        int py = (int) (hash01(profile.seed() + epoch * 67L + n * 13L) * 9.0);
        g.fill(px, py, px + 1, py + 1, 0x66ffffff);
      }
    }
  }

  /**
   * Starts from spectral with strength 0.8 and the crest enabled, then adds a seeded accent of
   * 8–16% and a tint for the motion. RIPOSTE, CADENCE, THUNDER and EXECUTION use the same formulas
   * as glyphMotion, so their highlights land on the glyphs that are moving.
   */
  private static int nameColor(ForgeRarity rarity, VisualProfile profile, double time, int index, int length) {
    int base = spectral(rarity, time * profile.speedMul() + profile.phase(), index, 0.80, true);
    double t = time * profile.speedMul() + profile.phase();
    int accent = blend(primary(rarity), tertiary(rarity), hash01(profile.seed() + 211L));
    base = blend(base, accent, 0.08 + 0.08 * hash01(profile.seed() + 401L));

    switch (profile.motion()) {
      case RIPOSTE -> {
        double sweep = travelingCrest(t * 0.11, index, length, profile.reverse());
        base = blend(base, 0xe6faff, sweep * 0.34 * rarityLayer(rarity));
      }
      case CADENCE -> {
        double beat = Math.max(0, Math.sin(t * 0.42 - index * 0.72));
        beat = beat * beat * beat;
        base = blend(base, secondary(rarity), beat * 0.24 * rarityLayer(rarity));
      }
      case THUNDER -> {
        double burst = pulseWindow(t, 13.0 + (profile.seed() & 3), 0.17);
        if (burst > 0) base = blend(base, 0xe8ffff, burst * 0.52 * rarityLayer(rarity));
      }
      case ECHO -> base = blend(base, tertiary(rarity), (0.5 + 0.5 * Math.sin(t * 0.08 - index * 0.31)) * 0.12);
      case SHATTER -> {
        double crack = pulseWindow(t + index * 0.21, 19.0, 0.10);
        base = blend(base, 0xffffff, crack * 0.38 * rarityLayer(rarity));
      }
      case EXECUTION -> {
        double sweep = travelingCrest(t * 0.09, index, length, false);
        base = blend(base, 0xffd8cf, sweep * 0.30 * rarityLayer(rarity));
      }
      case BULWARK -> base = blend(base, 0xeef8ff, (0.5 + 0.5 * Math.sin(t * 0.07)) * 0.08);
      case BLOOD -> base = blend(base, 0xff5368, (0.5 + 0.5 * Math.sin(t * 0.06 - index * 0.18)) * 0.15);
      case EMBER -> base = blend(base, 0xffe7a1, Math.pow(0.5 + 0.5 * Math.sin(t * 0.17 - index * 0.81), 8.0) * 0.22);
      case VOID -> base = blend(base, 0xf0d7ff, Math.pow(0.5 + 0.5 * Math.sin(t * 0.10 - index * 0.67), 12.0) * 0.16);
      default -> {}
    }
    return base;
  }

  /**
   * Lowercases the name, turns underscores and hyphens into spaces, and seeds a hash from the
   * result. Keyword groups are tested in order and the first match wins: "Iron Storm" becomes
   * THUNDER before "iron" can pick BULWARK. Unmatched names take one of seven generic motions from
   * the folded seed. speedMul falls in 0.88–1.24 and phase in 0–2π. Nothing is cached, so the
   * result must depend on the name alone.
   */
  private static VisualProfile profile(String name) {
    String n = name.toLowerCase(Locale.ROOT)
        .replace('_', ' ').replace('-', ' ').trim();
    long seed = stableHash(n);

    Motion motion;
    if (n.contains("riposte") || n.contains("parry") || n.contains("counter")) motion = Motion.RIPOSTE;
    else if (n.contains("cadence") || n.contains("rhythm") || n.contains("tempo")) motion = Motion.CADENCE;
    else if (n.contains("thunder") || n.contains("lightning") || n.contains("storm")
        || n.contains("volt") || n.contains("tempest")) motion = Motion.THUNDER;
    else if (n.contains("echo") || n.contains("afterimage") || n.contains("ghost")) motion = Motion.ECHO;
    else if (n.contains("shatter") || n.contains("fracture") || n.contains("break") || n.contains("glass")) motion = Motion.SHATTER;
    else if (n.contains("execution") || n.contains("reaper") || n.contains("finish") || n.contains("slayer")) motion = Motion.EXECUTION;
    else if (n.contains("bulwark") || n.contains("guard") || n.contains("ward") || n.contains("iron") || n.contains("aegis")) motion = Motion.BULWARK;
    else if (n.contains("overstep") || n.contains("stride") || n.contains("dash") || n.contains("step") || n.contains("momentum")) motion = Motion.OVERSTEP;
    else if (n.contains("blood") || n.contains("leech") || n.contains("vamp") || n.contains("siphon")) motion = Motion.BLOOD;
    else if (n.contains("ember") || n.contains("flame") || n.contains("fire") || n.contains("solar") || n.contains("cinder")) motion = Motion.EMBER;
    else if (n.contains("void") || n.contains("rift") || n.contains("chaos") || n.contains("abyss")) motion = Motion.VOID;
    else {
      Motion[] generic = {Motion.WAVE, Motion.SNAP, Motion.DRIFT, Motion.TWITCH, Motion.BREATH, Motion.ECHO, Motion.OVERSTEP};
      motion = generic[Math.floorMod((int) (seed ^ (seed >>> 32)), generic.length)];
    }

    double speedMul = 0.88 + hash01(seed + 17) * 0.36;
    double phase = hash01(seed + 29) * Math.PI * 2.0;
    double amplitude = 0.82 + hash01(seed + 43) * 0.34;
    boolean reverse = (seed & 1) != 0;
    return new VisualProfile(motion, seed, speedMul, phase, amplitude, reverse);
  }

  /**
   * Both getWidth and drawAffixName call this, so a name's measured width matches its drawn width.
   */
  private static float nameScale(String name) {
    String n = name.toLowerCase(Locale.ROOT);
    if (n.contains("cadence")) return 1.10f;
    return 1.0f;
  }

  /**
   * Base padding is 1, or 2 from LEGENDARY up. The motions whose echo or offset reaches a pixel or
   * more sideways add 2 more.
   */
  private static int nameExtraWidth(String name, ForgeRarity rarity) {
    VisualProfile profile = profile(name);
    int extra = rarity.ordinal() >= ForgeRarity.LEGENDARY.ordinal() ? 2 : 1;
    if (profile.motion() == Motion.THUNDER || profile.motion() == Motion.ECHO || profile.motion() == Motion.OVERSTEP) extra += 2;
    return extra;
  }

  /**
   * Over each 1.35 units of input, position sweeps from -1.5 to length+1.5, so the crest enters
   * and leaves past both ends, and brightness falls off as exp(-0.92·d²). With length 5 at the
   * halfway point, position is 2.5 and index 2 gets exp(-0.23) ≈ 0.79. Names of 0 or 1 characters
   * get a constant 1.0.
   */
  private static double travelingCrest(double time, int index, int length, boolean reverse) {
    if (length <= 1) return 1.0;
    double position = positiveMod(time, 1.35) / 1.35 * (length + 3) - 1.5;
    if (reverse) position = (length - 1) - position;
    double d = index - position;
    return Math.exp(-(d * d) * 0.92);
  }

  /**
   * Nonzero only within width of the period on either side of each boundary, peaking at 1 on the
   * boundary. For period 19 and width 0.12, about 4.6 of every 19 units are active. At fraction
   * 0.06 the ramp is 0.5, which eases to 0.5.
   */
  private static double pulseWindow(double time, double period, double width) {
    double fraction = positiveMod(time, period) / period;
    double edge = Math.min(fraction, 1.0 - fraction);
    if (edge >= width) return 0.0;
    double ramp = 1.0 - edge / width;
    return sineEase(ramp);
  }

  /**
   * Scales echo alpha and tint strength, from 0.20 for COMMON up to 1.00 for MYTHIC.
   */
  private static double rarityLayer(ForgeRarity rarity) {
    return switch (rarity) {
      case COMMON -> 0.20;
      case UNCOMMON -> 0.34;
      case RARE -> 0.52;
      case EPIC -> 0.68;
      case LEGENDARY -> 0.84;
      case MYTHIC -> 1.00;
    };
  }

  /**
   * Collapses whitespace, strips leading bullets and dashes, drops one case-sensitive verb prefix
   * and trims trailing periods. "• Grants +5% speed." becomes "+5% speed".
   */
  private static String normalizeStat(String raw) {
    String text = raw.trim().replaceAll("\\s+", " ");
    while (text.startsWith("\u2022") || text.startsWith("-")) text = text.substring(1).trim();
    String[] prefixes = {"Grants ", "Grant ", "Provides ", "Provide ", "Gives ", "Give ",
        "Gain ", "Adds ", "Add "};
    for (String prefix : prefixes) {
      if (text.startsWith(prefix)) {
        text = text.substring(prefix.length()).trim();
        break;
      }
    }
    while (text.endsWith(".")) text = text.substring(0, text.length() - 1).trim();
    return text;
  }

  /**
   * Cycles primary, secondary, tertiary and back over 3 phase units, with each letter 0.082 ahead
   * of the last. The result is then pulled towards rarity.color with weight 0.18+0.52·strength,
   * which is 0.596 for names at strength 0.8. A narrow sheen (power 16) and an optional warm crest
   * add highlights.
   */
  static int spectral(ForgeRarity rarity, double time, int index, double strength, boolean crest) {
    int primaryColor = primary(rarity);
    int secondaryColor = secondary(rarity);
    int tertiaryColor = tertiary(rarity);

    double phase = positiveMod(time * speed(rarity) + index * 0.082, 3.0);
    int color;
    if (phase < 1.0) {
      color = blend(primaryColor, secondaryColor, sineEase(phase));
    } else if (phase < 2.0) {
      color = blend(secondaryColor, tertiaryColor, sineEase(phase - 1.0));
    } else {
      color = blend(tertiaryColor, primaryColor, sineEase(phase - 2.0));
    }

    // Names keep their rarity colour identity; the crest adds a bright highlight
    // instead of whitening the whole word.
    color = blend(rarity.color, color, 0.18 + 0.52 * strength);

    double sheen = Math.pow(0.5 + 0.5 * Math.sin(time * 0.108 - index * 0.74), 16.0);
    color = blend(color, secondary(rarity), sheen * 0.15 * strength);

    if (crest) {
      double a = Math.pow(0.5 + 0.5 * Math.sin(time * 0.137 - index * 0.69), 12.0);
      double b = Math.pow(0.5 + 0.5 * Math.sin(time * 0.086 + index * 0.47 + 2.0), 15.0);
      double white = Math.min(1.0, Math.max(a, b * 0.62));
      color = blend(color, 0xfff4d8, white * crestStrength(rarity) * strength);
    }
    return color;
  }

  /**
   * Stat glyphs do not move. Each one takes a weaker spectral colour, mixed 48% with grey, and
   * advances by whole font widths.
   */
  private static void drawAffixStat(Font font, GuiGraphics g, ForgeRarity rarity, String text, int x, int y,
                                    double time) {
    int dx = x;
    for (int i = 0; i < text.length(); i++) {
      String ch = text.substring(i, i + 1);
      int color = spectral(rarity, time, i, 0.48, false);
      color = blend(0xb6b1b8, color, 0.48);
      g.drawString(font, ch, dx, y, 0xff000000 | color, false);
      dx += font.width(ch);
    }
  }

  /**
   * The three palette functions return bare RGB, and every caller adds its own alpha.
   */
  private static int primary(ForgeRarity rarity) {
    return switch (rarity) {
      case COMMON -> 0xb8bec8;
      case UNCOMMON -> 0x58d184;
      case RARE -> 0x48c9ee;
      case EPIC -> 0x9850e8;
      case LEGENDARY -> 0xf08a2e;
      case MYTHIC -> 0xc91f4a;
    };
  }

  private static int secondary(ForgeRarity rarity) {
    return switch (rarity) {
      case COMMON -> 0xe2e6ec;
      case UNCOMMON -> 0xaaf3d2;
      case RARE -> 0xd8f8ff;
      case EPIC -> 0xe365be;
      case LEGENDARY -> 0xffe39a;
      case MYTHIC -> 0xf04a68;
    };
  }

  private static int tertiary(ForgeRarity rarity) {
    return switch (rarity) {
      case COMMON -> 0xa8b0bd;
      case UNCOMMON -> 0x83e8ab;
      case RARE -> 0x7e91ed;
      case EPIC -> 0xe8a36f;
      case LEGENDARY -> 0xf7c84f;
      case MYTHIC -> 0xe6b84d;
    };
  }

  /**
   * Colour-cycle rate for spectral and the border pulse. COMMON and UNCOMMON share 0.030.
   */
  private static double speed(ForgeRarity rarity) {
    return switch (rarity) {
      case RARE -> 0.039;
      case EPIC -> 0.045;
      case LEGENDARY -> 0.042;
      case MYTHIC -> 0.048;
      default -> 0.030;
    };
  }

  /**
   * Weight of spectral's warm crest highlight per rarity.
   */
  private static double crestStrength(ForgeRarity rarity) {
    return switch (rarity) {
      case RARE -> 0.23;
      case EPIC -> 0.31;
      case LEGENDARY -> 0.44;
      case MYTHIC -> 0.54;
      default -> 0.14;
    };
  }

  private static double time() {
    Minecraft mc = Minecraft.getInstance();
    // Gives game ticks plus the partial tick, so animation is smooth between ticks. With no level
    // it uses wall-clock milliseconds / 50, which also advances 20 units per second.
    return mc.level == null ? System.currentTimeMillis() / 50.0 : mc.level.getGameTime() + mc.getTimer().getGameTimeDeltaPartialTick(false);
  }

  /**
   * 64-bit FNV-1a over the UTF-16 chars. It is deterministic, so a name keeps the same profile
   * every frame and session.
   */
  private static long stableHash(String value) {
    long h = 0xcbf29ce484222325L;
    for (int i = 0; i < value.length(); i++) {
      h ^= value.charAt(i);
      h *= 0x100000001b3L;
    }
    return h;
  }

  /**
   * Mixes the bits with the MurmurHash3 64-bit finalizer, then maps the low 53 bits to a double in
   * [0, 1).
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

  /**
   * Maps hash01 onto [-1, 1).
   */
  private static double hashSigned(long value) {
    return hash01(value) * 2.0 - 1.0;
  }

  /**
   * Java's % keeps the dividend's sign, so -0.5 % 3 is -0.5. This adds mod to give 2.5.
   */
  private static double positiveMod(double value, double mod) {
    double remainder = value % mod;
    return remainder < 0 ? remainder + mod : remainder;
  }

  /**
   * Clamps to 0..1 and applies a cosine ease: 0, 0.5 and 1 map to themselves, with a slow start
   * and finish.
   */
  private static double sineEase(double t) {
    t = Mth.clamp(t, 0.0, 1.0);
    return 0.5 - 0.5 * Math.cos(Math.PI * t);
  }

  /**
   * Interpolates each RGB channel linearly and truncates. Alpha is dropped because only the low 24
   * bits are rebuilt. Clamping makes weights above 1 saturate. blend(0x000000, 0xffffff, 0.5)
   * gives 0x7f7f7f.
   */
  static int blend(int a, int b, double t) {
    t = Mth.clamp(t, 0.0, 1.0);
    int ar = (a >> 16) & 0xff, ag = (a >> 8) & 0xff, ab = a & 0xff;
    int br = (b >> 16) & 0xff, bg = (b >> 8) & 0xff, bb = b & 0xff;
    int r = (int) (ar + (br - ar) * t);
    int g = (int) (ag + (bg - ag) * t);
    int bl = (int) (ab + (bb - ab) * t);
    return (r << 16) | (g << 8) | bl;
  }

  /**
   * Subscribes on the mod bus to handle client registration events.
   */
  @EventBusSubscriber(modid = "wrathofpaimon", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
  public static final class Setup {
    private Setup() {}

    @SubscribeEvent
    public static void tooltipFactories(RegisterClientTooltipComponentFactoriesEvent event) {
      // Without this factory, the component added by gather has no client renderer.
      event.register(AffixTooltip.class, ClientAffixTooltip::new);
    }

    @SubscribeEvent
    public static void setup(RegisterMenuScreensEvent event) {
      // Binds the menu type returned by SpyContent.forgeMenu() to ForgeScreen.
      event.register(SpyContent.forgeMenu(), ForgeScreen::new);
    }
  }
}
