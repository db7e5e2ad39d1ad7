/*
 * Queues a boss's spoken lines on the client, one track per boss UUID, and opens the mercy choice
 * screen. accept either parks a choice request or appends a line to that boss's track. tick, run
 * every client tick, advances all tracks on the shared clock, plays the typing voice, drops
 * emptied tracks and retries a pending choice. overlay then typewriter-draws only the newest
 * started line, and clear resets this static state.
 */
package com.github.prinevo.wrathofpaimon.paimon.client.ui;

import com.github.prinevo.wrathofpaimon.paimon.client.PaimonClientClock;
import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;
import com.github.prinevo.wrathofpaimon.paimon.network.PaimonDialogueS2C;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public final class PaimonDialogueClient {
    private static final ResourceLocation CINEMATIC = ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "textures/gui/cult/cinematic.png");
    private static final SoundEvent DIALOGUE_VOICE = SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "paimon_dialogue_voice"));
    /**
     * Regular lines type at 2 ticks per character, hold 80 ticks after typing and last at least
     * 120; cinematic keys override these values in totalTicks.
     */
    private static final int HOLD_TICKS = 80;
    private static final int CHAR_TICKS = 2;
    private static final int MIN_LINE_TICKS = 120;
    private static final int VOICE_EVERY_TICKS = 8;

    private static final class QueuedLine {
        private final UUID bossUuid;
        private final int bossId;
        private final String key;
        private final int requestedTicks;
        private long startedAt;

        private QueuedLine(UUID bossUuid, int bossId, String key, int requestedTicks) {
            this.bossUuid = bossUuid;
            this.bossId = bossId;
            this.key = key;
            this.requestedTicks = requestedTicks;
        }

        private QueuedLine(PaimonDialogueS2C packet) {
            this(packet.bossUuid(), packet.bossId(), packet.key(), packet.ticks());
        }

        private void start(long now) {
            startedAt = now;
        }

        /**
         * Divides elapsed clock time by 50 to get ticks, e.g. started at 1000 and now 1260 gives
         * 5; a line whose start is still 0 reports 0.
         */
        private int ageTicks(long now) {
            if (startedAt == 0L) {
                return 0;
            }
            return Math.max(0, (int) ((now - startedAt) / 50L));
        }

        private String text() {
            return I18n.get("dialogue.wrathofpaimon.paimon." + key);
        }

        /**
         * Takes the largest of the floor, the requested ticks and typing time plus hold: a regular
         * 30-character line with 60 requested gives max(120, max(60, 140)) = 140.
         */
        private int totalTicks() {
            int charTicks = charTicksFor(key);
            int hold = cinematicLine(key) ? 24 : HOLD_TICKS;
            int minimum = cinematicLine(key) ? 58 : MIN_LINE_TICKS;
            int typedAndHeld = text().length() * charTicks + hold;
            return Math.max(minimum, Math.max(requestedTicks, typedAndHeld));
        }
    }

    /**
     * Per-boss playback: at most one active line plus a FIFO queue of waiting lines.
     */
    private static final class DialogueTrack {
        private QueuedLine active;
        private final Deque<QueuedLine> queue = new ArrayDeque<>();

        private boolean containsKey(String key) {
            if (active != null && active.key.equals(key)) {
                return true;
            }
            for (QueuedLine line : queue) {
                if (line.key.equals(key)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * A key that is already active or waiting is dropped, so a repeated packet does not replay
         * the line.
         */
        private void enqueue(QueuedLine line) {
            if (!containsKey(line.key)) {
                queue.addLast(line);
            }
        }

        /**
         * Starts the head when idle, and replaces an expired line with the next one stamped with
         * the same now. A fresh line has age 0 and a length of at least 58, so it never expires in
         * the same call.
         */
        private void tick(long now) {
            if (active == null && !queue.isEmpty()) {
                active = queue.removeFirst();
                active.start(now);
            }

            if (active != null && active.ageTicks(now) >= active.totalTicks()) {
                active = null;
                if (!queue.isEmpty()) {
                    active = queue.removeFirst();
                    active.start(now);
                }
            }
        }

        private boolean empty() {
            return active == null && queue.isEmpty();
        }
    }

    private record PendingChoice(PaimonDialogueS2C packet, long received) {
    }

    private static final Map<UUID, DialogueTrack> TRACKS = new HashMap<>();
    private static PendingChoice pendingChoice;

    private PaimonDialogueClient() {
    }

    /**
     * Ignores packets when no level is loaded, when they are for another dimension, or when their
     * ticks fall outside 1..2000.
     */
    public static void accept(PaimonDialogueS2C packet) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !mc.level.dimension().location().equals(packet.dimension()) || packet.ticks() < 1 || packet.ticks() > 2000) {
            return;
        }

        long now = PaimonClientClock.now();
        // A choice discards the boss's queued lines and defers opening the screen to the client
        // thread; tick keeps retrying while another screen is in the way.
        if (packet.choice()) {
            TRACKS.remove(packet.bossUuid());
            pendingChoice = new PendingChoice(packet, now);
            mc.execute(PaimonDialogueClient::tryOpenChoice);
            return;
        }

        enqueue(packet);
        // A resolution line cancels any pending choice and closes that boss's mercy screen.
        if (isChoiceResolution(packet.key())) {
            pendingChoice = null;
            closeMercyScreen(packet.bossUuid());
        }
    }

    private static void enqueue(PaimonDialogueS2C packet) {
        enqueue(new QueuedLine(packet));
    }

    /**
     * Ticks the track at once, so an idle track starts the new line now rather than on the next
     * client tick.
     */
    private static void enqueue(QueuedLine line) {
        DialogueTrack track = TRACKS.computeIfAbsent(line.bossUuid, ignored -> new DialogueTrack());
        track.enqueue(line);
        track.tick(PaimonClientClock.now());
    }

    /**
     * Skipped when the language has no translation for the key; unlike accept, it applies no
     * dimension or tick-range check.
     */
    public static void prepareBranchFallback(UUID bossUuid, int bossId, String key, int ticks) {
        String translation = "dialogue.wrathofpaimon.paimon." + key;
        if (!I18n.exists(translation)) {
            return;
        }
        enqueue(new QueuedLine(bossUuid, bossId, key, ticks));
    }

    private static boolean isChoiceResolution(String key) {
        return key.equals("helped") || key.equals("abandoned") || key.equals("spared") || key.equals("wait");
    }

    private static void closeMercyScreen(UUID uuid) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof PaimonMercyScreen screen && screen.owner().equals(uuid)) {
            mc.setScreen(null);
        }
    }

    public static void tick() {
        long now = PaimonClientClock.now();
        // removeIf both advances each track and deletes those left with nothing active or queued.
        TRACKS.entrySet().removeIf(entry -> {
            DialogueTrack track = entry.getValue();
            track.tick(now);
            if (track.active != null) {
                int age = track.active.ageTicks(now);
                // Blips play only while typing: a regular 10-character line types for 20 ticks, so
                // they fall at ages 8 and 16.
                if (age > 0 && age % VOICE_EVERY_TICKS == 0 && age <= track.active.text().length() * charTicksFor(track.active.key)) {
                    playDialogueVoice(age);
                }
            }
            return track.empty();
        });

        if (pendingChoice != null) {
            // A choice not opened within 20000 clock units of its arrival is dropped.
            if (now - pendingChoice.received() > 20000L) {
                pendingChoice = null;
            } else {
                tryOpenChoice();
            }
        }
    }

    /**
     * Opens the screen only when a living player exists and no other screen is open; otherwise the
     * request waits for a later call. If this boss's screen is already showing, the request is
     * just consumed.
     */
    private static void tryOpenChoice() {
        if (pendingChoice == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || !mc.player.isAlive()) {
            return;
        }
        PaimonDialogueS2C packet = pendingChoice.packet();
        if (mc.screen instanceof PaimonMercyScreen current && current.owner().equals(packet.bossUuid())) {
            pendingChoice = null;
            return;
        }
        if (mc.screen != null) {
            return;
        }
        // Removes the boss's track so none of its queued lines play after the screen opens.
        TRACKS.remove(packet.bossUuid());
        mc.setScreen(new PaimonMercyScreen(packet.bossId(), packet.bossUuid()));
        pendingChoice = null;
    }

    public static void overlay(GuiGraphics graphics) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return;
        }
        if (mc.screen instanceof PaimonMercyScreen) {
            return;
        }

        // Render at most one dialogue line: pick the most recently started active line across all boss tracks.
        QueuedLine selected = null;
        long newestStart = Long.MIN_VALUE;
        for (DialogueTrack track : TRACKS.values()) {
            if (track.active == null) {
                continue;
            }
            if (track.active.startedAt > newestStart) {
                newestStart = track.active.startedAt;
                selected = track.active;
            }
        }

        if (selected == null) {
            return;
        }

        long now = PaimonClientClock.now();
        int ageTicks = selected.ageTicks(now);
        String key = selected.key;
        int screenWidth = graphics.guiWidth();
        int screenHeight = graphics.guiHeight();

        String fullText = selected.text();
        // Characters shown are age divided by ticks per character, capped at the text length; age
        // 9 at 2 ticks per character shows 4.
        int charsToShow = Math.min(fullText.length(), Math.max(0, ageTicks / charTicksFor(key)));
        String textToRender = fullText.substring(0, charsToShow);

        // Box sizing: keep width reasonable even for long translations.
        int maxTextWidth = Math.max(120, screenWidth - 60);
        // Size comes from the full text, so the box stays fixed while typing; on a 400-wide screen
        // lines wrap at 340 and the box is at most 360 wide.
        int desired = mc.font.width(fullText) + 20;
        int boxWidth = Math.min(desired, maxTextWidth + 20);
        List<FormattedText> lines = mc.font.getSplitter().splitLines(textToRender, maxTextWidth, Style.EMPTY);
        int fullLines = Math.max(1, mc.font.getSplitter().splitLines(fullText, maxTextWidth, Style.EMPTY).size());
        // 24 pixels fit one line; each further wrapped line adds one font line height.
        int boxHeight = 24 + (fullLines - 1) * mc.font.lineHeight;
        int boxX = (screenWidth - boxWidth) / 2;
        int boxY = screenHeight - 120;

        // Compact text box near the bottom of the screen.
        graphics.fill(boxX, boxY, boxX + boxWidth, boxY + boxHeight, 0x99000000);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).getString();
            int lineY = boxY + 8 + i * mc.font.lineHeight;
            if (key.equals("crimson_maximum")) {
                drawCrimsonMaximumLine(graphics, mc, line, boxX + 10, lineY, ageTicks);
            } else {
                graphics.drawString(mc.font, line, boxX + 10, lineY, 0xFFFF55, false);
            }
        }
    }

    /**
     * Draws the text before DIE in yellow, each DIE letter in red with its own jitter, and the
     * rest in steady red. A line holding only part of DIE while typing, or one where wrapping
     * splits it, finds no match and is drawn plain yellow.
     */
    private static void drawCrimsonMaximumLine(GuiGraphics graphics, Minecraft mc, String text, int x, int y, int ageTicks) {
        int start = text.indexOf("DIE");
        if (start < 0) {
            graphics.drawString(mc.font, text, x, y, 0xFFFF55, false);
            return;
        }

        String before = text.substring(0, start);
        graphics.drawString(mc.font, before, x, y, 0xFFFF55, false);
        int drawX = x + mc.font.width(before);
        int end = Math.min(text.length(), start + 3);
        for (int i = start; i < end; i++) {
            String ch = String.valueOf(text.charAt(i));
            // Offsets run from -2 to 2 on each axis; age 4 at index 0 gives 124, so ox = 4-2 = 2
            // and oy = floorMod(24,5)-2 = 2.
            int shake = ageTicks * 31 + i * 19;
            int ox = Math.floorMod(shake, 5) - 2;
            int oy = Math.floorMod(shake / 5, 5) - 2;
            graphics.drawString(mc.font, ch, drawX + ox, y + oy, 0xFFFF3030, false);
            drawX += mc.font.width(ch);
        }
        if (text.length() > end) {
            graphics.drawString(mc.font, text.substring(end), drawX, y, 0xFFFF3030, false);
        }
    }

    private static int charTicksFor(String key) {
        return cinematicLine(key) ? 1 : CHAR_TICKS;
    }

    /**
     * Cinematic keys are wait, phase_two_victory and any key starting with awakening_ or death_;
     * they type at 1 tick per character with a 24-tick hold and a 58-tick floor.
     */
    private static boolean cinematicLine(String key) {
        return key.equals("wait") || key.startsWith("awakening_") || key.startsWith("death_") || key.equals("phase_two_victory");
    }

    private static boolean isContinuationKey(String key) {
        return key.equals("abandoned") || key.equals("wait") || key.equals("not_yours") || key.equals("second_phase");
    }

    public static boolean hasResource(ResourceLocation location) {
        return Minecraft.getInstance().getResourceManager().getResource(location).isPresent();
    }

    public static void playVoiceForUiTick(int tick) {
        if (tick > 0 && tick % VOICE_EVERY_TICKS == 0) {
            playDialogueVoice(tick);
        }
    }

    private static void playDialogueVoice(int tick) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        // Pitch rises 0.03 per blip and wraps every five blips: tick 24 is blip 3, giving 0.89,
        // within 0.80 to 0.92.
        float pitch = 0.8F + (tick / VOICE_EVERY_TICKS % 5) * 0.03F;
        mc.getSoundManager().play(SimpleSoundInstance.forUI(DIALOGUE_VOICE, pitch, 0.34F));
    }

    @Deprecated
    public static void worldBubble(PaimonEntity boss, PoseStack poses, MultiBufferSource buffers) {
    }

    /**
     * Closes any open mercy screen, whichever boss owns it.
     */
    public static void clear() {
        TRACKS.clear();
        pendingChoice = null;
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof PaimonMercyScreen) {
            mc.setScreen(null);
        }
    }
}
