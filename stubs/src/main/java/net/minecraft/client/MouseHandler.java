// Stand-in for the game's mouse input: where the cursor is in window pixels (a focused GLFW window's own) and which buttons are held; the launcher moves and clicks it.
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
        long window = focusedWindow();
        if (window != 0) {
            double[] x = new double[1];
            GLFW.glfwGetCursorPos(window, x, null);
            return x[0];
        }
        return xpos;
    }

    public double ypos() {
        long window = focusedWindow();
        if (window != 0) {
            double[] y = new double[1];
            GLFW.glfwGetCursorPos(window, null, y);
            return y[0];
        }
        return ypos;
    }

    /** A focused GLFW window owns the cursor (GLFW moves it only then), as the game learns through its cursor callback. */
    private long focusedWindow() {
        Window window = minecraft.getWindow();
        long handle = window == null ? 0 : window.handle();
        return handle != 0 && GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_FOCUSED) == GLFW.GLFW_TRUE ? handle : 0;
    }

    public boolean isHeld(int button) {
        return held[button];
    }

    public void setPos(double x, double y) {
        xpos = x;
        ypos = y;
        long window = focusedWindow();
        if (window != 0) {
            GLFW.glfwSetCursorPos(window, x, y);
        }
    }

    /** Moves the cursor onto a point given in GUI pixels. */
    public void moveToGui(double guiX, double guiY) {
        setPos(guiX * screenWidth() / GuiGraphics.widthOf(minecraft), guiY * screenHeight() / GuiGraphics.heightOf(minecraft));
    }

    /** False when a mod cancelled the press. */
    public boolean press(int button) {
        return onButton(button, GLFW.GLFW_PRESS);
    }

    public boolean release(int button) {
        return onButton(button, GLFW.GLFW_RELEASE);
    }

    /**
     * A button event goes first to the mods (InputEvent.MouseButton.Pre, which may cancel it), then to
     * the open screen at the cursor's GUI position, or, with no screen, to the attack (left) and use
     * (right) key bindings.
     */
    private boolean onButton(int button, int action) {
        // The hand on the button comes first: GLFW's own state follows it where the window takes real input.
        minecraft.getWindow().button(button, action == GLFW.GLFW_PRESS);
        if (NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, action)).isCanceled()) {
            return false;
        }
        held[button] = action == GLFW.GLFW_PRESS;
        Screen screen = minecraft.screen;
        if (screen != null) {
            double guiX = xpos() * GuiGraphics.widthOf(minecraft) / screenWidth();
            double guiY = ypos() * GuiGraphics.heightOf(minecraft) / screenHeight();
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
        return true;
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
