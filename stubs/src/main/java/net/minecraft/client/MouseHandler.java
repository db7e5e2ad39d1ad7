// Stand-in for the game's mouse input: where the cursor is in window pixels and which buttons are held; the launcher moves and clicks it.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private final boolean[] held = new boolean[8];

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public boolean isHeld(int button) {
        return held[button];
    }

    public void setPos(double x, double y) {
        xpos = x;
        ypos = y;
    }

    /** Moves the cursor onto a point given in GUI pixels. */
    public void moveToGui(double guiX, double guiY) {
        setPos(guiX * screenWidth() / GuiGraphics.widthOf(minecraft), guiY * screenHeight() / GuiGraphics.heightOf(minecraft));
    }

    public void press(int button) {
        onButton(button, GLFW.GLFW_PRESS);
    }

    public void release(int button) {
        onButton(button, GLFW.GLFW_RELEASE);
    }

    /**
     * A button event goes first to the mods (InputEvent.MouseButton.Pre, which may cancel it), then to
     * the open screen at the cursor's GUI position, or, with no screen, to the attack (left) and use
     * (right) key bindings.
     */
    private void onButton(int button, int action) {
        if (NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, action)).isCanceled()) {
            return;
        }
        held[button] = action == GLFW.GLFW_PRESS;
        Screen screen = minecraft.screen;
        if (screen != null) {
            double guiX = xpos * GuiGraphics.widthOf(minecraft) / screenWidth();
            double guiY = ypos * GuiGraphics.heightOf(minecraft) / screenHeight();
            if (action == GLFW.GLFW_PRESS) {
                screen.mouseClicked(guiX, guiY, button);
            } else {
                screen.mouseReleased(guiX, guiY, button);
            }
        } else if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            minecraft.options.keyAttack.setDown(action == GLFW.GLFW_PRESS);
        } else if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            minecraft.options.keyUse.setDown(action == GLFW.GLFW_PRESS);
        }
    }

    private int screenWidth() {
        Window window = minecraft.getWindow();
        return window != null && window.getScreenWidth() > 0 ? window.getScreenWidth() : GuiGraphics.DEFAULT_WIDTH;
    }

    private int screenHeight() {
        Window window = minecraft.getWindow();
        return window != null && window.getScreenHeight() > 0 ? window.getScreenHeight() : GuiGraphics.DEFAULT_HEIGHT;
    }
}
