// Stand-in for the game's one-line text field: holds text that typed characters extend and Backspace shortens.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        // Stores the text as given; the game's field cuts it to its maximum length, 32 by default,
        // and tells its responder.
        value = text;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!active || !isFocused() || Character.isISOControl(codePoint)) {
            return false;
        }
        setValue(value + codePoint);
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!active || !isFocused() || keyCode != GLFW.GLFW_KEY_BACKSPACE || value.isEmpty()) {
            return false;
        }
        // Drops the last character, where the game's field deletes before its cursor and also
        // handles arrows, Delete and clipboard keys.
        value = value.substring(0, value.length() - 1);
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        graphics.drawString(font, value, getX() + 4, getY() + (height - 8) / 2, 0xFFE0E0E0);
    }
}
