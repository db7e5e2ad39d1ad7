/*
 * Shows a non-pausing screen that Escape cannot close, drawn over a cinematic backdrop. It reveals
 * the localized mercy line one character every two ticks and then, after a hold, draws two buttons
 * whose left click sends the spare or leave choice to the server and closes the screen. tick
 * advances dialogueTick, which render and mouseClicked both use to work out how much text shows
 * and whether the buttons exist. sentAt is nonzero while a choice is pending; it greys the buttons
 * and blocks clicks until tick clears it.
 */
package com.github.prinevo.wrathofpaimon.paimon.client.ui;

import com.github.prinevo.wrathofpaimon.paimon.client.PaimonClientClock;
import com.github.prinevo.wrathofpaimon.paimon.network.PaimonNetwork;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Fullscreen mercy dialogue that types out its line and then offers the spare/leave choice. */
public final class PaimonMercyScreen extends Screen {
    private static final ResourceLocation CINEMATIC = ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "textures/gui/cult/cinematic_large.png");
    private static final int CHAR_TICKS = 2, HOLD_AFTER_TEXT_TICKS = 60, BUTTON_HEIGHT = 22;
    private static final int SPARE_WIDTH = 94, LEAVE_WIDTH = 136, BUTTON_GAP = 22;
    /**
     * dialogueTick counts ticks since the screen opened; sentAt holds the PaimonClientClock time
     * of the last choice, with zero meaning none is pending.
     */
    private final int bossId; private final UUID bossUuid; private int dialogueTick; private long sentAt;

    public PaimonMercyScreen(int bossId, UUID bossUuid) {
        super(Component.literal("Paimon Cutscene")); this.bossId=bossId; this.bossUuid=bossUuid;
    }
    public UUID owner() { return bossUuid; }
    @Override public boolean isPauseScreen() { return false; }
    @Override public boolean shouldCloseOnEsc() { return false; }
    @Override public void tick() {
        // The counter advances before the null checks, so the reveal timing keeps running even
        // while the client has no player or level.
        super.tick(); dialogueTick++;
        if (minecraft==null || minecraft.player==null || minecraft.level==null) return;
        if (!minecraft.player.isAlive()) { minecraft.setScreen(null); return; }
        String fullText = I18n.get("dialogue.wrathofpaimon.paimon.mercy");
        int typingEnd = fullText.length() * CHAR_TICKS;
        // The voice cue is driven only during the typing window, which for a 40-character line is
        // ticks 1 to 80.
        if (dialogueTick <= typingEnd) PaimonDialogueClient.playVoiceForUiTick(dialogueTick);
        // Clears the pending flag once the clock has moved more than 3500 past the send, which
        // re-enables the buttons.
        if (sentAt != 0 && PaimonClientClock.now()-sentAt > 3500) sentAt=0;
    }
    @Override public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g,mx,my,pt); int w=g.guiWidth(), h=g.guiHeight();
        if (PaimonDialogueClient.hasResource(CINEMATIC)) g.blit(CINEMATIC,0,0,0.0F,0.0F,w,h,w,h);
        String full = I18n.get("dialogue.wrathofpaimon.paimon.mercy");
        // Two ticks per character, so at tick 7 the first 3 characters show, never more than the
        // whole line.
        int visible = Math.min(full.length(), Math.max(0, dialogueTick / CHAR_TICKS));
        String text = full.substring(0, visible);
        int textW = font.width(text);
        g.drawString(font,text,(w-textW)/2,h-40,0xFFFFFF,true);
        // This threshold matches the one in mouseClicked, so a 40-character line shows its buttons
        // from tick 140 on.
        int buttonStart = full.length() * CHAR_TICKS + 60;
        if (dialogueTick < buttonStart) return;
        int totalWidth = SPARE_WIDTH + BUTTON_GAP + LEAVE_WIDTH;
        // The row is 94 + 22 + 136 = 252 wide, so on a 320-wide screen SPARE starts at x 34 and
        // LEAVE TO DIE at x 150.
        int startX = (w - totalWidth) / 2;
        int spareX = startX;
        int leaveX = startX + SPARE_WIDTH + BUTTON_GAP;
        int y = h - 68;
        boolean hoverSpare = inside(mx,my,spareX,y,SPARE_WIDTH,BUTTON_HEIGHT);
        boolean hoverLeave = inside(mx,my,leaveX,y,LEAVE_WIDTH,BUTTON_HEIGHT);
        drawCultButton(g,spareX,y,SPARE_WIDTH,"SPARE",hoverSpare,sentAt==0);
        drawCultButton(g,leaveX,y,LEAVE_WIDTH,"LEAVE TO DIE",hoverLeave,sentAt==0);
    }

    private void drawCultButton(GuiGraphics g, int x, int y, int width, String label, boolean hover, boolean enabled) {
        // A disabled button ignores hover and uses the grey set of colours.
        int border = !enabled ? 0xFF565656 : hover ? 0xFFFFFFFF : 0xFFB8B8B8;
        int fill = !enabled ? 0xB0101010 : hover ? 0xCC171717 : 0xAA090909;
        int text = !enabled ? 0xFF777777 : hover ? 0xFFFFFFFF : 0xFFE8E8E8;
        // The border colour fills the whole rectangle and the fill is then drawn one pixel inset,
        // leaving a 1-pixel outline.
        g.fill(x, y, x + width, y + BUTTON_HEIGHT, border);
        g.fill(x + 1, y + 1, x + width - 1, y + BUTTON_HEIGHT - 1, fill);
        g.drawCenteredString(font, label, x + width / 2, y + 7, text);
    }
    @Override public boolean mouseClicked(double mx, double my, int btn) {
        // Clicks other than the left button, and any click while a choice is pending, go to the
        // default handling.
        if (btn!=0 || sentAt!=0) return super.mouseClicked(mx,my,btn);
        String full = I18n.get("dialogue.wrathofpaimon.paimon.mercy");
        int buttonStart = full.length() * CHAR_TICKS + HOLD_AFTER_TEXT_TICKS;
        // Before the buttons appear, left clicks are consumed so they reach nothing else.
        if (dialogueTick < buttonStart) return true;
        int totalWidth = SPARE_WIDTH + BUTTON_GAP + LEAVE_WIDTH;
        int startX = (width - totalWidth) / 2;
        int spareX = startX;
        int leaveX = startX + SPARE_WIDTH + BUTTON_GAP;
        int y = height - 68;
        if (inside(mx,my,spareX,y,SPARE_WIDTH,BUTTON_HEIGHT)) {
            // sentAt is set first, the helped branch fallback is prepared, and then the choice is
            // sent with true meaning spare.
            sentAt=PaimonClientClock.now(); PaimonDialogueClient.prepareBranchFallback(bossUuid,bossId,"helped",160); PaimonNetwork.choice(bossId,bossUuid,true);
            // The screen closes only if it is still the current one.
            if (minecraft!=null && minecraft.screen==this) minecraft.setScreen(null);
            return true;
        }
        if (inside(mx,my,leaveX,y,LEAVE_WIDTH,BUTTON_HEIGHT)) {
            sentAt=PaimonClientClock.now(); PaimonDialogueClient.prepareBranchFallback(bossUuid,bossId,"abandoned",180); PaimonNetwork.choice(bossId,bossUuid,false);
            if (minecraft!=null && minecraft.screen==this) minecraft.setScreen(null);
            return true;
        }
        return super.mouseClicked(mx,my,btn);
    }
    /**
     * The hit test is half-open, so the right and bottom edges fall outside the button.
     */
    private static boolean inside(double mx,double my,int x,int y,int w,int h){return mx>=x&&mx<x+w&&my>=y&&my<y+h;}
}
