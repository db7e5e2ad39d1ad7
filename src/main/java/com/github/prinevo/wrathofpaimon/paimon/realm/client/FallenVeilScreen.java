/*
 * A level-loading screen that draws the veil instead of the usual background. The static paint
 * method lets other code draw the same picture.
 */
package com.github.prinevo.wrathofpaimon.paimon.realm.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;

public final class FallenVeilScreen extends ReceivingLevelScreen {
	public FallenVeilScreen() {
		super(() -> false, ReceivingLevelScreen.Reason.OTHER);
	}

	public static void paint(GuiGraphics graphics) {
		Minecraft mc = Minecraft.getInstance();
		int w = mc.getWindow().getGuiScaledWidth(), h = mc.getWindow().getGuiScaledHeight();
		// Opaque backdrop first, then the veil shader over it.
		graphics.fill(0, 0, w, h, 0xFF070108);
		// The queued fill has to reach the framebuffer before the raw GL shader pass draws over
		// it.
		graphics.flush();
		VeilPainter.draw();
		graphics.drawCenteredString(mc.font, "THE CROWNLESS HEAVEN", w / 2, h * 4 / 5, 0xBD6D76);
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
		paint(graphics);
	}
}
