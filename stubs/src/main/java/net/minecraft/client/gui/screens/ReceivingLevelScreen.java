// Stand-in for the game's loading screen shown while the client waits for a level; it closes once the level is there.
package net.minecraft.client.gui.screens;

import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class ReceivingLevelScreen extends Screen {
    private final BooleanSupplier levelReceived;
    private final Reason reason;

    public ReceivingLevelScreen(BooleanSupplier levelReceived, Reason reason) {
        super(Component.literal("Receiving level"));
        this.levelReceived = levelReceived;
        this.reason = reason;
    }

    @Override
    public void tick() {
        // Closes only once the level is there; the game's screen also closes after 30 seconds of
        // waiting.
        if (levelReceived.getAsBoolean()) {
            onClose();
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), 0xFF000000);
        graphics.drawCenteredString(font, title, width / 2, height / 2 - 50, 0xFFFFFFFF);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    public enum Reason {
        /**
         * OTHER is the only reason here, while the game also has portal reasons that pick the
         * screen's background.
         */
        OTHER
    }
}
