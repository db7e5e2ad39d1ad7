// Stand-in for the game's GUI screen: a title, a size, widgets that get its input, and the texts it drew in its last frame.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public abstract class Screen {
    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<Renderable> renderables = new ArrayList<>();
    private final List<GuiEventListener> children = new ArrayList<>();
    private GuiEventListener focused;
    private List<GuiGraphics.Text> lastRuns = List.of();

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Opening or resizing: takes the client and the GUI size, then lays the widgets out anew. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        renderables.clear();
        children.clear();
        focused = null;
        init();
    }

    protected void init() {
    }

    public void tick() {
    }

    /** As the game's: the background first, then the widgets. */
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        for (Renderable renderable : List.copyOf(renderables)) {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    /** The menu background over the blurred frame, which blurs what this frame drew before it too. */
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.blurAndDim();
    }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    public List<? extends GuiEventListener> children() {
        return List.copyOf(children);
    }

    /** The first child that takes the click gets the focus. */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.mouseClicked(mouseX, mouseY, button)) {
                setFocused(child);
                return true;
            }
        }
        return false;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return focused != null && focused.mouseReleased(mouseX, mouseY, button);
    }

    /** Escape closes a screen that allows it; other keys go to the focused child. */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(keyCode, scanCode, modifiers);
    }

    public boolean charTyped(char codePoint, int modifiers) {
        return focused != null && focused.charTyped(codePoint, modifiers);
    }

    public void setFocused(GuiEventListener listener) {
        if (focused != null) {
            focused.setFocused(false);
        }
        focused = listener;
        if (listener != null) {
            listener.setFocused(true);
        }
    }

    public boolean isPauseScreen() {
        return true;
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    /** Called when the screen stops being the open one. */
    public void removed() {
    }

    /** The stand-in's shift key is the sneak key binding. */
    public static boolean hasShiftDown() {
        return Minecraft.getInstance().options.keyShift.isDown();
    }

    /** Draws a frame with the given graphics and keeps what it drew for lastTexts and locate. */
    public void renderAndKeep(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        render(graphics, mouseX, mouseY, partialTick);
        lastRuns = graphics.runs();
    }

    /** The texts drawn in the last frame, top to bottom. */
    public List<String> lastTexts() {
        return lastRuns.stream().map(GuiGraphics.Text::text).toList();
    }

    /**
     * Where a visible widget whose message contains the text sits, or else where the last frame drew
     * it (ignoring case; an exact text first): what a player would aim the mouse at.
     */
    public Optional<GuiGraphics.Text> locate(String text) {
        String wanted = text.toLowerCase(Locale.ROOT);
        for (GuiEventListener child : children) {
            if (child instanceof AbstractWidget widget && widget.visible
                    && widget.getMessage().getString().toLowerCase(Locale.ROOT).contains(wanted)) {
                return Optional.of(new GuiGraphics.Text(widget.getMessage().getString(), widget.getX(), widget.getY(),
                        widget.getWidth(), widget.getHeight(), 0));
            }
        }
        // A text that reads exactly so wins over one that only contains it ("Forge" beside "The forge is hot").
        return lastRuns.stream().filter(run -> run.text().equalsIgnoreCase(text)).findFirst()
                .or(() -> lastRuns.stream().filter(run -> run.text().toLowerCase(Locale.ROOT).contains(wanted)).findFirst());
    }
}
