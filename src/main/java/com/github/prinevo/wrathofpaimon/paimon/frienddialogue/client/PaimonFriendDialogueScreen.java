/*
 * Draws a typewriter-style dialogue box with clickable choice cards, fed by server node packets.
 * The constructor or accept sets the body text and rich regions. tick reveals characters and plays
 * a voice blip for each, and render draws the frame, speaker, the revealed prefix of the text and,
 * once the text is complete, the choices. Clicks and keys first finish the typing, then send a
 * single choice or continue; the sent flag blocks further input until accept installs the next
 * node. A short rapid window after input skips the entry animations of the next node.
 */
package com.github.prinevo.wrathofpaimon.paimon.frienddialogue.client;

import com.github.prinevo.wrathofpaimon.paimon.frienddialogue.PaimonFriendDialogueNetwork;
import com.github.prinevo.wrathofpaimon.paimon.frienddialogue.network.FriendChoiceC2S;
import com.github.prinevo.wrathofpaimon.paimon.frienddialogue.network.FriendContinueC2S;
import com.github.prinevo.wrathofpaimon.paimon.frienddialogue.network.FriendNodeS2C;
import com.github.prinevo.wrathofpaimon.paimon.spy.client.SpyDialogueClient;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;

public final class PaimonFriendDialogueScreen extends Screen {
    /**
     * A 192x45 texture that drawFrame stretches to any box size.
     */
    private static final ResourceLocation FRAME = ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "textures/gui/dialogue/paimontextframe.png");

    private static final SoundEvent TYPE_VOICE = SoundEvent.createVariableRangeEvent(
            ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "paimon_dialogue_voice"));

    private static final int LINE_SETTLE_TICKS = 6;
    private static final int RAPID_WINDOW_TICKS = 10;

    /**
     * visibleChars counts revealed body characters, and ticks restarts with each node. screenTicks
     * never resets and drives the fade-in. choiceTicks counts ticks since the text was fully
     * shown, and rapidWindow counts down after player input.
     */
    private FriendNodeS2C packet;
    private String body = "";
    private List<FriendNodeS2C.Rich> rich = List.of();
    private int visibleChars;
    private int ticks;
    private int screenTicks;
    private int choiceTicks;
    private int lineSettleTicks = LINE_SETTLE_TICKS;
    private int rapidWindow;
    private boolean sent;

    private int mainX;
    private int mainY;
    private int mainW;
    private int mainH;
    private int choiceY;
    private int choiceW;
    private int choiceH;
    private int choiceCols;
    private int choiceGap;

    public PaimonFriendDialogueScreen(FriendNodeS2C packet) {
        super(Component.empty());
        this.packet = packet;
        // A blank text keeps body as the empty string, so the node shows no text and its choices
        // appear at once.
        if (!packet.text().isBlank()) {
            body = packet.text();
        }
        rich = packet.rich();
    }

    public UUID owner() {
        return packet.bossUuid();
    }

    public void accept(FriendNodeS2C next) {
        if (!next.bossUuid().equals(owner())) {
            return;
        }

        // Read before the packet is replaced, so input made just before this node arrived skips
        // its animations.
        boolean rapid = rapidWindow > 0;
        packet = next;
        if (!next.text().isBlank()) {
            body = next.text();
            rich = next.rich();
            visibleChars = 0;
            // After rapid input the text appears already settled; otherwise the settle slide
            // restarts from zero.
            lineSettleTicks = rapid ? LINE_SETTLE_TICKS : 0;
        } else {
            // A node without text keeps the previous body fully shown and only swaps the choices.
            visibleChars = body.length();
            lineSettleTicks = LINE_SETTLE_TICKS;
        }
        ticks = 0;
        choiceTicks = rapid ? 4 : 0;
        sent = false;
        // The choice count may have changed, so box sizes are recomputed.
        layout();
    }

    @Override
    protected void init() {
        layout();
    }

    private void layout() {
        int count = packet == null ? 0 : packet.choices().size();

        // Example: width 427 gives mainW 371, and round(371 * 0.234375) = 87 is raised to the
        // minimum height of 92.
        mainW = Mth.clamp(width - 56, 300, 780);
        mainH = Mth.clamp(Math.round(mainW * 0.234375f), 92, 132);

        // Four choices form a 2x2 grid; otherwise up to three go per row, so five choices take two
        // rows of three columns.
        choiceCols = count <= 0 ? 1 : count == 4 ? 2 : Math.min(3, count);
        int rows = count <= 0 ? 0 : (count + choiceCols - 1) / choiceCols;
        choiceGap = 4;
        choiceH = 25;

        // Shrink the choice rows when they would not fit on screen.
        if (rows > 0) {
            int wanted = mainH + 3 + rows * choiceH + (rows - 1) * choiceGap + 12;
            if (wanted > height - 10) {
                choiceGap = 3;
                // Example: height 180 with seven choices (three rows): wanted = 92+3+75+8+12 = 190
                // > 170, so available = 180-22-92-6 = 60 and choiceH = 20.
                int available = height - 22 - mainH - (rows - 1) * choiceGap;
                choiceH = Mth.clamp(available / Math.max(1, rows), 19, 25);
            }
        }

        int choiceArea = rows == 0 ? 0 : 3 + rows * choiceH + (rows - 1) * choiceGap;
        int groupHeight = mainH + choiceArea;
        mainX = (width - mainW) / 2;
        // The group is anchored to the bottom edge with a 5px margin but never starts above y = 8.
        mainY = Math.max(8, height - groupHeight - 5);
        // Choices start 1px inside the frame's bottom edge so the cards join the frame.
        choiceY = mainY + mainH - 1;

        if (count <= 1) {
            // Example: mainW 371 gives 371-168 = 203, within the 164..286 range.
            choiceW = Math.min(286, Math.max(164, mainW - 168));
        } else {
            choiceW = Math.max(108, (mainW - choiceGap * (choiceCols - 1)) / choiceCols);
        }
    }

    @Override
    public void tick() {
        ticks++;
        screenTicks++;
        if (rapidWindow > 0) rapidWindow--;
        if (lineSettleTicks < LINE_SETTLE_TICKS) lineSettleTicks++;

        // Reveal one character every other tick.
        if ((ticks & 1) == 0 && visibleChars < body.length()) {
            char typed = body.charAt(visibleChars);
            visibleChars++;
            if (!Character.isWhitespace(typed)) {
                playTypeVoice(visibleChars);
            }
        }

        // choiceTicks stays at zero while typing, so the staggered choice reveal starts only once
        // the text is complete.
        if (visibleChars >= body.length()) {
            choiceTicks++;
        } else {
            choiceTicks = 0;
        }
    }

    private void playTypeVoice(int charIndex) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        // Cycle the pitch slightly per character.
        float pitch = 0.78f + Math.floorMod(charIndex, 6) * 0.025f;
        mc.getSoundManager().play(SimpleSoundInstance.forUI(TYPE_VOICE, pitch, 0.30f));
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        super.render(g, mouseX, mouseY, partial);
        // Recomputed every frame so the layout follows window resizes without waiting for init.
        layout();
        g.fillGradient(0, Math.max(0, mainY - 12), width, height, 0x101016, 0x7407090E);

        // The frame fades in and slides up 4px over the first 7 screen ticks.
        float appear = sineEase(Mth.clamp((screenTicks + partial) / 7f, 0f, 1f));
        int entryY = mainY + Math.round((1f - appear) * 4f);
        drawFrame(g, mainX, entryY, mainW, mainH, 0.72f + 0.28f * appear);
        // SpyDialogueClient can replace the default speaker title for this packet.
        Component speaker = SpyDialogueClient.spySpeaker(packet) ? SpyDialogueClient.title(packet) : Component.literal("Paimon");
        int speakerColor = withAlpha(0x00EADCC4, appear);
        if (visible(speakerColor)) g.drawCenteredString(font, speaker, width / 2, entryY + 13, speakerColor);

        int shown = Math.min(visibleChars, body.length());
        // Newly shown text drops 2px into place and brightens over LINE_SETTLE_TICKS.
        float settle = sineEase(Mth.clamp((lineSettleTicks + partial) / LINE_SETTLE_TICKS, 0f, 1f));
        int textY = entryY + 38 + Math.round((1f - settle) * 2f);
        float textAlpha = appear * (0.72f + 0.28f * settle);
        drawRichWrapped(g, body.substring(0, shown), rich, mainX + 47, textY, mainW - 94,
                ticks + partial, textAlpha);

        if (shown >= body.length()) drawChoices(g, mouseX, mouseY, partial);
    }

    private void drawChoices(GuiGraphics g, int mouseX, int mouseY, float partial) {
        int count = packet.choices().size();
        if (count == 0) return;
        boolean rapid = rapidWindow > 0;

        for (int i = 0; i < count; i++) {
            ChoiceBox box = box(i, count);
            // Each card starts 0.45 ticks after the previous one and eases in over 3.5 ticks.
            // Opacity never drops below 0.72, and during the rapid window cards show fully at
            // once.
            float reveal = rapid ? 1f : 0.72f + 0.28f * sineEase(
                    Mth.clamp((choiceTicks + partial - i * 0.45f) / 3.5f, 0f, 1f));
            int animatedY = box.y + (rapid ? 0 : Math.round((1f - reveal) * 2f));
            // Hover uses the unanimated box position, the same one choiceAt uses for clicks.
            boolean hover = hit(mouseX, mouseY, box.x, box.y, box.w, box.h);
            drawChoice(g, box.x, animatedY, box.w, box.h, packet.choices().get(i), hover, sent, i, partial, reveal);
        }
    }

    /**
     * Boxes are laid out row by row, and each row is centred under the frame. Example: five
     * choices in three columns put index 4 in row 1, column 1. That row holds two boxes, each
     * max(108, (mainW - gap) / 2) wide. A row holding a single box uses choiceW instead.
     */
    private ChoiceBox box(int index, int count) {
        int row = index / choiceCols;
        int col = index % choiceCols;
        int rowStartIndex = row * choiceCols;
        int inRow = Math.min(choiceCols, count - rowStartIndex);
        int w = inRow == 1 ? choiceW
                : Math.max(108, (mainW - choiceGap * (inRow - 1)) / inRow);
        int total = inRow * w + (inRow - 1) * choiceGap;
        int start = mainX + (mainW - total) / 2;
        return new ChoiceBox(start + col * (w + choiceGap), choiceY + row * (choiceH + choiceGap), w, choiceH);
    }

    private record ChoiceBox(int x, int y, int w, int h) {}

    private void drawChoice(GuiGraphics g, int x, int y, int w, int h, String text,
                            boolean hover, boolean disabled, int index, float partial, float reveal) {
        float time = screenTicks + partial;
        float pulse = 0.5f + 0.5f * Mth.sin(time * 0.12f + index * 0.83f);
        if (hover && !disabled) {
            // The hover fill alpha pulses between 30 and 52.
            int a = 30 + (int) (22f * pulse);
            g.fill(x + 5, y + 5, x + w - 5, y + h - 5, (a << 24) | 0x00FFD66B);
            // A short highlight bar slides along the top edge, following a sine across the inner
            // width.
            int travel = x + 9 + Math.round((w - 18) * (0.5f + 0.5f * Mth.sin(time * 0.10f + index)));
            g.fill(Math.max(x + 7, travel - 7), y + 3, Math.min(x + w - 7, travel + 7), y + 4, 0x78FFE4A0);
            // Four sparkles spaced a quarter turn apart orbit the centre and are drawn only while
            // strictly inside the card.
            for (int k = 0; k < 4; k++) {
                double a0 = time * 0.10 + index * 0.7 + k * Math.PI * 0.5;
                int px = x + w / 2 + (int) (Math.cos(a0) * Math.max(5, w * 0.38));
                int py = y + h / 2 + (int) (Math.sin(a0 * 1.31) * Math.max(2, h * 0.24));
                if (px > x + 3 && px < x + w - 3 && py > y + 3 && py < y + h - 3) {
                    g.fill(px, py, px + 1, py + 1, 0xA8FFF0BE);
                }
            }
        }

        float cardAlpha = (disabled ? 0.64f : hover ? 1.0f : 0.88f) * reveal;
        drawFrame(g, x, y, w, h, cardAlpha);
        // Text scales to fit the card, capped at 0.86 and never below 0.5. Example: available 179
        // for a 250px label gives about 0.716.
        int available = Math.max(18, w - 24);
        int natural = Math.max(1, font.width(text));
        float scale = Math.min(0.86f, (float) available / natural);
        scale = Math.max(0.50f, scale);
        g.pose().pushPose();
        // Shifting up by 4 * scale keeps the scaled line roughly centred vertically.
        g.pose().translate(x + w / 2f, y + h / 2f - 4f * scale, 0f);
        g.pose().scale(scale, scale, 1f);
        int color = disabled ? 0x898989 : hover ? 0xFFE7A0 : 0xF4EEE7;
        g.drawCenteredString(font, text, 0, 0, withAlpha(color, reveal));
        g.pose().popPose();
    }

    private void drawFrame(GuiGraphics g, int x, int y, int w, int h, float alpha) {
        // The alpha tint is reset afterwards so later draws stay unaffected.
        g.setColor(1f, 1f, 1f, alpha);
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(w / 192f, h / 45f, 1f);
        g.blit(FRAME, 0, 0, 0.0f, 0.0f, 192, 45, 192, 45);
        g.pose().popPose();
        g.setColor(1f, 1f, 1f, 1f);
    }

    /**
     * Word-wraps the revealed prefix and draws it one glyph at a time. Since text is a prefix of
     * body, the index at matches body positions, so rich regions line up with the text.
     */
    private void drawRichWrapped(GuiGraphics g, String text, List<FriendNodeS2C.Rich> regions, int x, int y, int maxWidth,
                                 float time, float alpha) {
        int cx = x;
        int cy = y;
        int lineH = 12;

        for (int i = 0; i < text.length();) {
            char c = text.charAt(i);
            if (c == '\n') {
                cx = x;
                cy += lineH;
                i++;
                continue;
            }
            if (Character.isWhitespace(c)) {
                // Each whitespace character adds one space width, except at the start of a line.
                if (cx != x) cx += font.width(" ");
                i++;
                continue;
            }

            int start = i;
            while (i < text.length() && !Character.isWhitespace(text.charAt(i))) i++;
            int end = i;
            String word = text.substring(start, end);
            int wordWidth = font.width(word);
            // Moves a whole word to the next line when it would overflow, unless the line is still
            // empty.
            if (cx != x && cx + wordWidth > x + maxWidth) {
                cx = x;
                cy += lineH;
            }

            boolean azazel = isAzazelWord(word);
            for (int at = start; at < end; at++) {
                char ch = text.charAt(at);
                int cw = font.width(String.valueOf(ch));
                // Words wider than the box are broken between characters.
                if (cx != x && cx + cw > x + maxWidth) {
                    cx = x;
                    cy += lineH;
                }

                FriendNodeS2C.Rich region = regionAt(regions, at);
                String effect = region == null ? "" : region.effect();
                int color = animatedRichColor(region, at, time, azazel);
                int ox = 0;
                int oy = 0;
                if (azazel) oy += Math.round(Mth.sin(time * 0.13f + at * 0.57f) * 0.8f);
                if (effectHas(effect, "wave")) oy += Math.round(Mth.sin(time * 0.16f + at * 0.58f) * 1.05f);
                if (effectHas(effect, "shake")) {
                    float sx = Mth.sin(time * 0.77f + at * 2.31f);
                    float sy = Mth.sin(time * 0.61f + at * 1.73f + 1.4f);
                    if (Math.abs(sx) > 0.83f) ox += sx > 0f ? 1 : -1;
                    if (Math.abs(sy) > 0.91f) oy += sy > 0f ? 1 : -1;
                }
                // Combined jitter from the Azazel, wave and shake effects stays within 2px on each
                // axis.
                ox = Mth.clamp(ox, -2, 2);
                oy = Mth.clamp(oy, -2, 2);

                boolean glow = azazel || effectHas(effect, "wave") || effectHas(effect, "glow") || effectHas(effect, "hue");
                drawAnimatedGlyph(g, String.valueOf(ch), cx + ox, cy + oy, color, alpha, glow, at, time, azazel);
                cx += cw;
            }
        }
    }

    private void drawAnimatedGlyph(GuiGraphics g, String glyph, int x, int y, int rgb, float alpha,
                                   boolean glow, int index, float time, boolean azazel) {
        // The glow is four copies offset by 1px, at 10% alpha or 18% for Azazel words.
        int aura = withAlpha(rgb, alpha * (azazel ? 0.18f : 0.10f));
        if (glow && visible(aura)) {
            g.drawString(font, glyph, x - 1, y, aura, false);
            g.drawString(font, glyph, x + 1, y, aura, false);
            g.drawString(font, glyph, x, y - 1, aura, false);
            g.drawString(font, glyph, x, y + 1, aura, false);
        }
        int color = withAlpha(rgb, alpha);
        if (visible(color)) g.drawString(font, glyph, x, y, color, false);

        // Raising to the 10th power makes a narrow bright crest. It moves across the characters
        // over time and draws a white overlay only above 0.34.
        float crest = (float) Math.pow(0.5 + 0.5 * Math.sin(time * (azazel ? 0.17 : 0.11) - index * 0.71), 10);
        if (crest > 0.34f) {
            int white = withAlpha(0x00FFF4DE, alpha * crest * (azazel ? 0.42f : 0.22f));
            if (visible(white)) g.drawString(font, glyph, x, y, white, false);
        }
    }

    private int animatedRichColor(FriendNodeS2C.Rich region, int index, float time, boolean azazel) {
        if (azazel) {
            // The phase runs over 0..3, cycling red to gold to violet and back; a phase of 1.5 is
            // halfway from gold to violet.
            float phase = positiveMod(time * 0.030f + index * 0.075f, 3f);
            int color;
            if (phase < 1f) {
                color = blend(0x00FF4167, 0x00FFD56A, sineEase(phase));
            } else if (phase < 2f) {
                color = blend(0x00FFD56A, 0x00A96BFF, sineEase(phase - 1f));
            } else {
                color = blend(0x00A96BFF, 0x00FF4167, sineEase(phase - 2f));
            }
            float crest = (float) Math.pow(0.5 + 0.5 * Math.sin(time * 0.16 - index * 0.66), 9);
            return blend(color, 0x00FFF3D2, crest * 0.72f);
        }

        // Text outside every region is plain white.
        if (region == null) return 0x00FFFFFF;
        int base = parseColor(region.color());
        String effect = region.effect();
        float sine = 0.5f + 0.5f * Mth.sin(time * 0.12f - index * 0.34f);
        float eased = sineEase(sine);
        int accent = effectHas(effect, "shake") ? 0x00FF6A76 : 0x00FFF2D0;
        if (effectHas(effect, "hue")) {
            accent = blend(0x00FF6ACB, 0x007AEAFF, eased);
        }
        float strength = effectHas(effect, "wave") ? 0.34f : 0.25f;
        // Blends toward the accent by 0.10..0.35, or up to 0.44 with the wave effect.
        return blend(base, accent, 0.10f + strength * eased);
    }

    /**
     * Effects form a comma-separated list compared after trimming and ignoring case, so "Wave,
     * shake" matches "wave".
     */
    private static boolean effectHas(String effects, String wanted) {
        if (effects == null || effects.isBlank()) return false;
        for (String part : effects.split(",")) {
            if (wanted.equalsIgnoreCase(part.trim())) return true;
        }
        return false;
    }

    /**
     * Ignores non-letters at both ends, so "Azazel," and "(azazel!)" match but "Azazel's" does
     * not.
     */
    private static boolean isAzazelWord(String word) {
        int a = 0;
        int b = word.length();
        while (a < b && !Character.isLetter(word.charAt(a))) a++;
        while (b > a && !Character.isLetter(word.charAt(b - 1))) b--;
        return b - a == 6 && word.regionMatches(true, a, "Azazel", 0, 6);
    }

    /**
     * Unlike %, never returns a negative value; -0.5 mod 3 gives 2.5.
     */
    private static float positiveMod(float value, float mod) {
        float result = value % mod;
        return result < 0f ? result + mod : result;
    }

    /**
     * Maps 0..1 onto a cosine curve: 0 stays 0, 0.5 stays 0.5 and 1 stays 1, with gentle ends.
     */
    private static float sineEase(float t) {
        t = Mth.clamp(t, 0f, 1f);
        return 0.5f - 0.5f * Mth.cos((float) Math.PI * t);
    }

    /**
     * Interpolates only the RGB channels and drops any alpha. Example: blend(0x000000, 0x0000FF,
     * 0.5) gives 0x00007F.
     */
    private static int blend(int a, int b, float t) {
        t = Mth.clamp(t, 0f, 1f);
        int ar = (a >> 16) & 0xff;
        int ag = (a >> 8) & 0xff;
        int ab = a & 0xff;
        int br = (b >> 16) & 0xff;
        int bg = (b >> 8) & 0xff;
        int bb = b & 0xff;
        int r = (int) (ar + (br - ar) * t);
        int gg = (int) (ag + (bg - ag) * t);
        int bl = (int) (ab + (bb - ab) * t);
        return (r << 16) | (gg << 8) | bl;
    }

    /**
     * Replaces any alpha in rgb with alpha scaled to 0..255.
     */
    private static int withAlpha(int rgb, float alpha) {
        return Mth.clamp((int) (alpha * 255f), 0, 255) << 24 | (rgb & 0x00FFFFFF);
    }

    /** The font draws a colour whose alpha is under 4 fully opaque, so such text is skipped. */
    private static boolean visible(int argb) {
        return (argb >>> 24) >= 4;
    }

    /**
     * The first region containing index wins; end is exclusive.
     */
    private FriendNodeS2C.Rich regionAt(List<FriendNodeS2C.Rich> regions, int index) {
        for (FriendNodeS2C.Rich r : regions) {
            if (index >= r.start() && index < r.end()) return r;
        }
        return null;
    }

    /**
     * Accepts an optional leading '#'. Null or non-hex input falls back to white, since the
     * exception is caught.
     */
    private static int parseColor(String value) {
        try {
            String s = value.startsWith("#") ? value.substring(1) : value;
            return Integer.parseInt(s, 16) & 0x00FFFFFF;
        } catch (Exception ignored) {
            return 0x00FFFFFF;
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Other buttons, and every click after a send, go to the default handling.
        if (button != 0 || sent) return super.mouseClicked(mouseX, mouseY, button);
        // The first click only finishes the typing; a second click is needed to choose.
        if (visibleChars < body.length()) {
            visibleChars = body.length();
            // Setting rapid makes the choices appear fully at once.
            choiceTicks = Math.max(choiceTicks, 3);
            markRapid();
            return true;
        }
        int choice = choiceAt(mouseX, mouseY);
        if (choice >= 0) {
            sendChoice(choice);
            return true;
        }
        // With no choices, a click anywhere inside the main frame continues.
        if (packet.choices().isEmpty() && hit(mouseX, mouseY, mainX, mainY, mainW, mainH)) {
            sendContinue();
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private int choiceAt(double mouseX, double mouseY) {
        int count = packet.choices().size();
        for (int i = 0; i < count; i++) {
            ChoiceBox b = box(i, count);
            if (hit(mouseX, mouseY, b.x, b.y, b.w, b.h)) return i;
        }
        return -1;
    }

    private static boolean hit(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private void markRapid() {
        rapidWindow = RAPID_WINDOW_TICKS;
    }

    private void sendChoice(int index) {
        // sent is set first so repeated input is ignored until accept resets it. When
        // SpyDialogueClient.forward returns true, no packet is sent on the dialogue channel.
        sent = true;
        markRapid();
        if (SpyDialogueClient.forward(packet, index, false)) return;
        PaimonFriendDialogueNetwork.channel().sendToServer(new FriendChoiceC2S(owner(), index));
    }

    private void sendContinue() {
        sent = true;
        markRapid();
        if (SpyDialogueClient.forward(packet, 0, false)) return;
        PaimonFriendDialogueNetwork.channel().sendToServer(new FriendContinueC2S(owner()));
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // GLFW key codes: 256 is Escape, 257 is Enter and 32 is Space.
        if (keyCode == 256) {
            closeDialogue();
            return true;
        }
        if ((keyCode == 257 || keyCode == 32)) {
            if (visibleChars < body.length()) {
                visibleChars = body.length();
                choiceTicks = Math.max(choiceTicks, 3);
                markRapid();
                return true;
            }
            // Enter or Space picks the only choice when there is exactly one; with several, a
            // click is required.
            if (!sent && packet.choices().size() == 1) {
                sendChoice(0);
                return true;
            }
            if (!sent && packet.choices().isEmpty()) {
                sendContinue();
                return true;
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private void closeDialogue() {
        // SpyDialogueClient is notified with index -1 and the flag set only when nothing was sent
        // yet.
        if (!sent) SpyDialogueClient.forward(packet, -1, true);
        Minecraft.getInstance().setScreen(null);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind the dialogue, so ticks keep arriving.
        return false;
    }
}
