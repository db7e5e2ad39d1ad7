/*
 * Client screen for the forge container. It draws a tinted inventory panel, a framed area showing
 * the forged item's current affix and rarity, a status line with the cooldown, rare-roll count or
 * finished state, and a progress bar while a roll runs. Clicking the roll button sends a ForgeRoll
 * packet with the menu's container id and nonce. The local requested flag then keeps the button
 * disabled until containerTick sees the menu idle on a 40-tick boundary. Every tick and frame
 * reads live menu state, and ticks plus the partial tick drives the shimmer and wave animations.
 * drawFrame stretches one frame texture to any size and is used by both the panel and the button.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.client;

import com.github.prinevo.wrathofpaimon.paimon.spy.SpyNetwork;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.AffixData;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.Affixes;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.ForgeMenu;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.ForgeRarity;

import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

public final class ForgeScreen
        extends AbstractContainerScreen<ForgeMenu> {

    /**
     * The frame texture is 192 x 45; drawFrame scales it to whatever size is asked for.
     */
    private static final ResourceLocation FRAME =
            ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "textures/gui/dialogue/paimontextframe.png");

    /**
     * Only two parts of the vanilla chest texture are sampled: the player-inventory rows starting
     * at v=126, and the single slot at (7, 17).
     */
    private static final ResourceLocation GENERIC =
            ResourceLocation.fromNamespaceAndPath("minecraft",
                    "textures/gui/container/generic_54.png");

    /**
     * Assigned in init and then read and changed on every containerTick.
     */
    private Button roll;
    /**
     * Counts containerTick calls. It sets when the pending-request flag may clear (every 40
     * ticks), and together with the partial tick it is the animation time for text colours and
     * waves.
     */
    private int ticks;
    /**
     * Set on click so the button stays disabled before the menu reports a roll in progress. It
     * clears only on a multiple of 40 ticks while not rolling. A request that never starts a roll
     * therefore locks the button for at most 40 ticks.
     */
    private boolean requested;

    public ForgeScreen(
            final ForgeMenu menu,
            final Inventory inventory,
            final Component title) {
        super(menu, inventory, title);

        // The custom panel is larger than the vanilla container. The label position below sits
        // inside the inventory strip that renderBg draws at offset (20, 126).
        imageWidth = 216;
        imageHeight = 226;

        inventoryLabelY = 127;
        inventoryLabelX = 27;

    }

    @Override
    protected void init() {
        super.init();

        // The button sits to the right of the item slot, which renderBg draws at (23, 101), and is
        // 149 x 25.
        roll = addRenderableWidget(
                new DialogueForgeButton(
                        leftPos + 50,
                        topPos + 99,
                        149,
                        25,
                        button -> {
                            // The button is deactivated immediately because active is otherwise
                            // recomputed only on the next tick, so rapid clicks could send several
                            // packets.
                            requested = true;
                            button.active = false;

                            SpyNetwork.channel()
                                    .sendToServer(
                                            new SpyNetwork.ForgeRoll(
                                                    menu.containerId,
                                                    menu.nonce));
                        }));
    }

    @Override
    protected void containerTick() {
        ticks++;

        // Example: if the button is clicked at tick 13 and no roll starts, requested clears at
        // tick 40. If a roll does start, it stays set until the roll ends and the next multiple of
        // 40 passes.
        if (ticks % 40 == 0
                && !menu.rolling()) {
            requested = false;
        }

        // The button is enabled only when no request is pending, no roll is running, the menu
        // reports availability, and the item has a non-empty affix pool. An item with no possible
        // affixes can never be rolled from here.
        roll.active =
                !requested
                        && !menu.rolling()
                        && menu.available()
                        && !Affixes.pool(menu.item())
                        .isEmpty();

        // For the label, rolling takes priority over a rare reward, which takes priority over the
        // default text.
        roll.setMessage(
                Component.literal(
                        menu.rolling()
                                ? "Forging..."
                                : menu.rareReward
                                ? "Use rare roll"
                                : "Roll affix"));
    }

    @Override
    protected void renderBg(
            final GuiGraphics g,
            final float partial,
            final int mouseX,
            final int mouseY) {

        final int x = leftPos;
        final int y = topPos;

        /*
         * Tinted player inventory panel taken from the vanilla chest texture.
         */

        g.setColor(
                1.0F,
                0.92F,
                0.93F,
                1.0F);

        // Copies the 176 x 96 player-inventory section of the chest texture with the reddish tint
        // set just before. The colour must be reset afterwards, or every later draw would be
        // tinted too.
        g.blit(
                GENERIC,
                x + 20,
                y + 126,
                0.0F,
                126.0F,
                176,
                96,
                256,
                256);

        g.setColor(
                1.0F,
                1.0F,
                1.0F,
                1.0F);

        // A 2-pixel dark-red strip along the top edge of the inventory panel.
        g.fill(
                x + 20,
                y + 126,
                x + 196,
                y + 128,
                0xB07C1D30);

        g.renderOutline(
                x + 20,
                y + 126,
                176,
                96,
                0x668C2438);

        /*
         * Tinted single slot behind the item being forged.
         */

        g.setColor(
                1.0F,
                0.84F,
                0.86F,
                1.0F);

        // Copies one 18 x 18 slot from the chest texture to sit behind the forged item.
        g.blit(
                GENERIC,
                x + 23,
                y + 101,
                7.0F,
                17.0F,
                18,
                18,
                256,
                256);

        g.setColor(
                1.0F,
                1.0F,
                1.0F,
                1.0F);

        // A 202 x 51 frame that holds the affix name and rarity lines.
        drawFrame(
                g,
                x + 7,
                y + 45,
                202,
                51,
                1.0F);

        // The outline is one pixel larger on each side than the 18 x 18 slot.
        g.renderOutline(
                x + 22,
                y + 100,
                20,
                20,
                0xFF8C2438);

        // A null result is shown as "No affix" with no rarity.
        final AffixData current =
                AffixData.read(menu.item());

        String name =
                current == null
                        ? "No affix"
                        : current.affix().name();

        ForgeRarity rarity =
                current == null
                        ? null
                        : current.rarity();

        if (menu.rolling()) {
            // During a roll the displayed name cycles through all affixes on an ease-out curve, 1
            // - (1 - p)^3 scaled to 31 steps, so names change fast at first and slow toward the
            // end. Example: progress 0.5 gives 0.875 x 31 = 27.1, so index 27 modulo the affix
            // count. floorMod keeps the index inside the list.
            final int index =
                    Math.floorMod(
                            (int) ((1.0
                                    - Math.pow(
                                    1.0F - menu.progress(),
                                    3.0))
                                    * 31.0),
                            Affixes.ALL.size());

            name = Affixes.ALL.get(index)
                    .name();

            // Rarity is dropped while rolling so the cycling name takes the plain shimmer branch
            // below instead of rarity colours.
            rarity = null;
        }

        g.drawString(
                font,
                "CURRENT AFFIX",
                x + 59,
                y + 56,
                0xB9A5A8,
                false);

        if (rarity == null) {
            // While rolling, the name shimmers between gold and white; with no affix it is flat
            // grey.
            final int c =
                    menu.rolling()
                            ? shimmer(
                            0xE5C892,
                            0xFFFFFF,
                            ticks + partial,
                            0)
                            : 0xC5C5C5;

            g.drawString(
                    font,
                    name,
                    x + 59,
                    y + 69,
                    c,
                    false);

        } else {
            drawRarityText(
                    g,
                    name,
                    x + 59,
                    y + 69,
                    rarity,
                    ticks + partial,
                    false);

            // The rarity title is drawn compact, with its time shifted by 17 so its colour phase
            // differs from the name above it.
            drawRarityText(
                    g,
                    rarity.title(),
                    x + 59,
                    y + 82,
                    rarity,
                    ticks + partial + 17.0F,
                    true);
        }

        final long seconds =
                menu.secondsLeft();

        // Rounds up to whole minutes, then splits into hours and minutes. Examples: 3601 s gives
        // 3660 / 60 = 61 min, shown as 1h 01m; 1 s shows 0h 01m.
        String ready =
                seconds == 0
                        ? "AVAILABLE"
                        : String.format(
                        Locale.ROOT,
                        "NEXT ROLL %dh %02dm",
                        (seconds + 59)
                                / 60
                                / 60,
                        (seconds + 59)
                                / 60
                                % 60);

        // A rare reward replaces the countdown, and a finished, idle menu overrides both texts.
        if (menu.rareReward) {
            ready =
                    "RARE ROLLS: "
                            + menu.rareRolls();
        }

        if (menu.finished()
                && !menu.rolling()) {
            ready = "WORK FINISHED";
        }

        g.drawCenteredString(
                font,
                ready,
                x + imageWidth / 2,
                y + 29,
                menu.available()
                        ? 0xF1D7A5
                        : 0xA8A7AD);

        if (menu.rolling()) {
            final int x1 = x + 59;
            final int y1 = y + 88;
            final int x2 = x1 + 136;

            // A 136 x 3 dark track; the gold fill width is 136 x progress.
            g.fill(
                    x1,
                    y1,
                    x2,
                    y1 + 3,
                    0xAA241318);

            final int end =
                    x1 + (int) (136
                            * menu.progress());

            g.fill(
                    x1,
                    y1,
                    end,
                    y1 + 3,
                    0xFFE2B65D);

            // A brighter head of up to 8 pixels is drawn at the end of the fill, clamped so it
            // never starts left of the track. Example: 3% progress gives end = x1 + 4, so the head
            // spans only those 4 pixels. Nothing is drawn when the fill is empty.
            if (end > x1) {
                g.fill(
                        Math.max(x1, end - 8),
                        y1,
                        end,
                        y1 + 3,
                        0xFFFFE6A2);
            }
        }
    }

    /**
     * Stretches the 192 x 45 frame texture to w x h by scaling the pose, with the given alpha.
     * Example: 202 x 51 scales by about 1.05 horizontally and 1.13 vertically. The push and pop
     * keep the scale from leaking into later draws, and the colour is reset afterwards for the
     * same reason.
     */
    private void drawFrame(
            final GuiGraphics g,
            final int x,
            final int y,
            final int w,
            final int h,
            final float alpha) {

        g.setColor(
                1.0F,
                1.0F,
                1.0F,
                alpha);

        g.pose()
                .pushPose();

        g.pose()
                .translate(
                        x,
                        y,
                        0.0F);

        g.pose()
                .scale(
                        w / 192.0F,
                        h / 45.0F,
                        1.0F);

        g.blit(
                FRAME,
                0,
                0,
                0.0F,
                0.0F,
                192,
                45,
                192,
                45);

        g.pose()
                .popPose();

        g.setColor(
                1.0F,
                1.0F,
                1.0F,
                1.0F);
    }

    /**
     * Draws text one character at a time so each glyph gets its own colour from
     * ForgeClient.spectral, keyed by character index. The compact form uses intensity 0.72 and no
     * motion. The full form bobs each letter on a sine wave offset by index, and adds a faint copy
     * one pixel lower for rarities declared at or after RARE. dx advances by each glyph's width
     * because the characters are drawn separately.
     */
    private void drawRarityText(
            final GuiGraphics g,
            final String text,
            final int x,
            final int y,
            final ForgeRarity rarity,
            final float time,
            final boolean compact) {

        int dx = x;

        for (int i = 0;
             i < text.length();
             i++) {

            final String ch =
                    text.substring(
                            i,
                            i + 1);

            final int color =
                    ForgeClient.spectral(
                            rarity,
                            time,
                            i,
                            compact ? 0.72 : 1.0,
                            true);

            // Rounding sin x 0.85 gives only -1, 0 or 1, so letters bob by at most one pixel.
            final int oy =
                    compact
                            ? 0
                            : Math.round(
                            Mth.sin(
                                    time
                                            * 0.115F
                                            + i
                                            * 0.58F)
                                    * 0.85F);

            if (!compact
                    && rarity.ordinal()
                    >= ForgeRarity.RARE.ordinal()) {
                // Keeps the glyph's RGB but replaces its alpha with 0x34, making a faint
                // shadow-like copy.
                final int aura =
                        0x34000000
                                | (color
                                & 0x00FFFFFF);

                g.drawString(
                        font,
                        ch,
                        dx,
                        y + oy + 1,
                        aura,
                        false);
            }

            g.drawString(
                    font,
                    ch,
                    dx,
                    y + oy,
                    color,
                    false);

            dx += font.width(ch);
        }
    }

    /**
     * Returns a colour between base and accent that pulses smoothly over time. The inner sine is
     * mapped to 0..1, and the cosine ease turns it into p in 0..1. The blend weight is then 0.16 +
     * 0.56p. Example: a sine of 1 gives p = 1 and weight 0.72; a sine of -1 gives p = 0 and weight
     * 0.16. Each index step shifts the phase by 0.5 radians.
     */
    private static int shimmer(
            final int base,
            final int accent,
            final float time,
            final int index) {

        final float p =
                0.5F
                        - 0.5F
                        * Mth.cos(
                        Mth.PI
                                * (0.5F
                                + 0.5F
                                * Mth.sin(
                                time
                                        * 0.11F
                                        - index
                                        * 0.5F)));

        return ForgeClient.blend(
                base,
                accent,
                0.16 + 0.56 * p);
    }

    @Override
    protected void renderLabels(
            final GuiGraphics g,
            final int mx,
            final int my) {

        // Label coordinates are relative to the panel, so the title is centred across imageWidth.
        g.drawCenteredString(
                font,
                "CASTLE FORGE",
                imageWidth / 2,
                8,
                0xF1D5B4);

        g.drawString(
                font,
                playerInventoryTitle,
                inventoryLabelX,
                inventoryLabelY,
                0x404040,
                false);
    }

    @Override
    public void render(
            final GuiGraphics g,
            final int mouseX,
            final int mouseY,
            final float partial) {

        super.render(
                g,
                mouseX,
                mouseY,
                partial);

        // Item tooltips are suppressed during a roll.
        if (!menu.rolling()) {
            renderTooltip(
                    g,
                    mouseX,
                    mouseY);
        }
    }

    /**
     * The roll button, restyled to use the same stretched frame as the panel. It has an eased
     * hover glow that is timed by wall-clock milliseconds rather than frames.
     */
    private final class DialogueForgeButton
            extends Button {

        /**
         * Eased hover amount, moving toward 1 when active and hovered or focused, and toward 0
         * otherwise.
         */
        private float hover;

        /**
         * Time of the previous render, used to compute the easing step.
         */
        private long previous =
                Util.getMillis();

        DialogueForgeButton(
                final int x,
                final int y,
                final int w,
                final int h,
                final OnPress press) {
            super(
                    x,
                    y,
                    w,
                    h,
                    Component.literal("Roll affix"),
                    press,
                    DEFAULT_NARRATION);
        }

        @Override
        protected void renderWidget(
                final GuiGraphics g,
                final int mx,
                final int my,
                final float partial) {

            final long now =
                    Util.getMillis();

            // The step fraction is 1 - e^(-dt/85), with dt capped at 100 ms so a long pause cannot
            // snap the glow. Example: dt = 16 ms gives about 0.17; the cap gives about 0.69.
            float fade =
                    (float) (1.0
                            - Math.exp(
                            -Math.min(
                                    100,
                                    now - previous)
                                    / 85.0));

            previous = now;

            hover +=
                    ((active
                            && isHoveredOrFocused()
                            ? 1
                            : 0)
                            - hover)
                            * fade;

            // The glow fill is inset 8 pixels horizontally and 5 vertically, with alpha 28 to 66
            // depending on hover.
            if (hover > 0.01F) {
                final int a =
                        28
                                + (int) (38
                                * hover);

                g.fill(
                        getX() + 8,
                        getY() + 5,
                        getX()
                                + width
                                - 8,
                        getY()
                                + height
                                - 5,
                        (a << 24)
                                | 0xFFD36A);
            }

            // The frame is nearly opaque when active (0.9 to 1.0 with hover) and dim at 0.48 when
            // inactive.
            drawFrame(
                    g,
                    getX(),
                    getY(),
                    width,
                    height,
                    active
                            ? 0.9F
                            + 0.1F
                            * hover
                            : 0.48F);

            final int textColor =
                    active
                            ? (hover > 0.25F
                            ? 0xFFE9A4
                            : 0xF5E7D7)
                            : 0x77777E;

            // (height - 8) / 2 vertically centres the 8-pixel text line; a height of 25 gives an
            // offset of 8.
            g.drawCenteredString(
                    font,
                    getMessage(),
                    getX() + width / 2,
                    getY() + (height - 8) / 2,
                    textColor);
        }
    }
}
