// Stand-in for the game window: its GLFW handle (the launcher's, else a headless one opened when first asked), pixel size and GUI-scaled size.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

public final class Window {
    private long handle;
    private java.awt.Robot robot;
    private boolean headlessTried;
    private int width;
    private int height;
    private double guiScale = 1.0;

    /** No real window: 854×480 pixels at GUI scale 1. */
    public Window() {
        this(0L, 854, 480);
    }

    public Window(long handle, int width, int height) {
        this.handle = handle;
        this.width = width;
        this.height = height;
    }

    /** The launcher's real GLFW window, once opened. */
    public void attach(long handle, int width, int height) {
        this.handle = handle;
        this.width = width;
        this.height = height;
    }

    /**
     * On a display (X11, under Xvfb) the window is shown at the screen's corner and focused, and a console button press
     * becomes a real button press of the display (through AWT's Robot), so GLFW's own button state, which mod code
     * reads directly, follows the console.
     */
    public void useRealInput() throws java.awt.AWTException {
        GLFW.glfwSetWindowPos(handle, 0, 0);
        GLFW.glfwShowWindow(handle);
        GLFW.glfwFocusWindow(handle);
        robot = new java.awt.Robot();
    }

    /** Presses or lets go of a real mouse button over the window when it takes real input; waits until GLFW has it. */
    public void button(int button, boolean down) {
        if (robot == null) {
            return;
        }
        int mask = java.awt.event.InputEvent.getMaskForButton(button == GLFW.GLFW_MOUSE_BUTTON_RIGHT ? 3 : button == GLFW.GLFW_MOUSE_BUTTON_MIDDLE ? 2 : 1);
        if (down) {
            robot.mousePress(mask);
        } else {
            robot.mouseRelease(mask);
        }
        int wanted = down ? GLFW.GLFW_PRESS : GLFW.GLFW_RELEASE;
        for (int i = 0; i < 100 && GLFW.glfwGetMouseButton(handle, button) != wanted; i++) {
            GLFW.glfwPollEvents();
            robot.delay(2);
        }
    }

    /** Shows the frame drawn into the window's framebuffer and takes the window's events. */
    public void updateDisplay() {
        GLFW.glfwSwapBuffers(handle);
        GLFW.glfwPollEvents();
    }

    /**
     * The GLFW window. With none from the launcher (no --gl), a headless one is opened on first ask: GLFW's null
     * platform, no display and no GL, so the GLFW calls a caller makes on it are answered by GLFW.
     */
    public long getWindow() {
        if (handle == 0 && !headlessTried) {
            headlessTried = true;
            if (GLFW.glfwGetPlatform() == 0) {
                GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_NULL);
                GLFW.glfwInit();
            }
            GLFW.glfwDefaultWindowHints();
            GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
            handle = GLFW.glfwCreateWindow(width, height, "", 0L, 0L);
        }
        return handle;
    }

    /** The window's handle as it is (0 when none is open), opening none. */
    public long handle() {
        return handle;
    }

    /** Framebuffer size in pixels. */
    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Window size in screen coordinates (the same as pixels here). */
    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    public double getGuiScale() {
        return guiScale;
    }

    public void setGuiScale(double scale) {
        guiScale = scale;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / guiScale);
    }
}
