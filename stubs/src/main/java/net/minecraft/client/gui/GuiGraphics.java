// Stand-in for the game's 2D drawing context: drawn text is recorded with its place on the GUI; with a GL window, fills and text are painted (Java 2D) and drawn over the frame.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.lwjgl.opengl.GL33C;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.shaders.Program;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.datafixers.util.Either;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.neoforge.client.event.RenderTooltipEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class GuiGraphics {
    /** The GUI size used when there is no window to take it from. */
    public static final int DEFAULT_WIDTH = 854;
    public static final int DEFAULT_HEIGHT = 480;

    private static final java.awt.Font TEXT = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10);
    /** The GL objects that draw the canvas over the frame: program, texture, (empty) vertex array. */
    private static int overlay;
    private static int overlayTexture;
    private static int overlayVertices;

    private final PoseStack pose = new PoseStack();
    private final List<Text> drawn = new ArrayList<>();
    private final int width;
    private final int height;
    /** With a GL window: the GUI's pixels, drawn over the bound framebuffer at flush(). */
    private final BufferedImage canvas;
    private final Graphics2D painter;

    public GuiGraphics(Minecraft minecraft) {
        this.width = widthOf(minecraft);
        this.height = heightOf(minecraft);
        boolean gl = minecraft.getWindow() != null && minecraft.getWindow().getWindow() != 0L && GlStateManager.hasContext();
        canvas = gl ? new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB) : null;
        painter = gl ? canvas.createGraphics() : null;
    }

    /** The GUI width: the window's, scaled, or the default when there is no window. */
    public static int widthOf(Minecraft minecraft) {
        Window window = minecraft.getWindow();
        return window != null && window.getGuiScaledWidth() > 0 ? window.getGuiScaledWidth() : DEFAULT_WIDTH;
    }

    public static int heightOf(Minecraft minecraft) {
        Window window = minecraft.getWindow();
        return window != null && window.getGuiScaledHeight() > 0 ? window.getGuiScaledHeight() : DEFAULT_HEIGHT;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public PoseStack pose() {
        return pose;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        paint(color, g -> g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1)));
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int colorTop, int colorBottom) {
        paint(colorTop, g -> {
            g.setPaint(new GradientPaint(0, y1, new Color(colorTop, true), 0, y2, new Color(colorBottom, true)));
            g.fillRect(x1, y1, x2 - x1, y2 - y1);
        });
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    /** A menu background: the text drawn so far is blurred past reading, then the whole GUI is dimmed. */
    public void blurAndDim() {
        drawn.clear();
        fill(0, 0, width, height, 0x80000000);
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
    }

    public void setColor(float red, float green, float blue, float alpha) {
    }

    /** Draws what was painted so far over the bound framebuffer, and starts a clear canvas. */
    public void flush() {
        if (painter == null) {
            return;
        }
        if (overlay == 0) {
            overlay = Program.link("gui_overlay", """
                #version 330 core
                out vec2 uv;
                void main() {
                    vec2 corner = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
                    uv = vec2(corner.x, 1.0 - corner.y);
                    gl_Position = vec4(corner * 2.0 - 1.0, 0.0, 1.0);
                }
                """, """
                #version 330 core
                uniform sampler2D canvas;
                in vec2 uv;
                out vec4 color;
                void main() {
                    color = texture(canvas, uv);
                }
                """);
            overlayTexture = GL33C.glGenTextures();
            overlayVertices = GL33C.glGenVertexArrays();
        }
        int[] pixels = ((DataBufferInt) canvas.getRaster().getDataBuffer()).getData();
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, overlayTexture);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_NEAREST);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_NEAREST);
        GL33C.glPixelStorei(GL33C.GL_UNPACK_ALIGNMENT, 4);
        GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_RGBA8, width, height, 0, GL33C.GL_BGRA, GL33C.GL_UNSIGNED_INT_8_8_8_8_REV, pixels);
        Window window = Minecraft.getInstance().getWindow();
        GL33C.glViewport(0, 0, window.getWidth(), window.getHeight());
        GL33C.glDisable(GL33C.GL_DEPTH_TEST);
        GL33C.glEnable(GL33C.GL_BLEND);
        GL33C.glBlendFuncSeparate(GL33C.GL_SRC_ALPHA, GL33C.GL_ONE_MINUS_SRC_ALPHA, GL33C.GL_ONE, GL33C.GL_ONE_MINUS_SRC_ALPHA);
        GL33C.glUseProgram(overlay);
        GL33C.glBindVertexArray(overlayVertices);
        GL33C.glDrawArrays(GL33C.GL_TRIANGLES, 0, 3);
        GL33C.glBindVertexArray(0);
        GL33C.glUseProgram(0);
        Arrays.fill(pixels, 0);
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        String plain = text == null ? "" : text;
        record(font, plain, x, y, color, dropShadow);
        return x + font.width(plain);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text == null ? "" : text.getString(), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text == null ? "" : text.getString(), x, y, color);
    }

    /**
     * An item's tooltip beside the cursor: its lines, then what mods gather into it (RenderTooltipEvent.
     * GatherComponents), each part made by its client factory and drawn top to bottom; the colours
     * (RenderTooltipEvent.Color) change only pixels.
     */
    public void renderTooltip(Font font, ItemStack stack, int x, int y) {
        Minecraft minecraft = Minecraft.getInstance();
        List<Either<FormattedText, TooltipComponent>> elements = new ArrayList<>();
        for (Component line : stack.getTooltipLines(Item.TooltipContext.EMPTY, minecraft.player, TooltipFlag.NORMAL)) {
            elements.add(Either.left(line));
        }
        NeoForge.EVENT_BUS.post(new RenderTooltipEvent.GatherComponents(stack, elements));
        List<ClientTooltipComponent> parts = new ArrayList<>();
        for (Either<FormattedText, TooltipComponent> element : elements) {
            parts.add(element.map(ClientTooltipComponent::create, ClientTooltipComponent::create));
        }
        NeoForge.EVENT_BUS.post(new RenderTooltipEvent.Color(stack, 0xF0000000, 0xF0000000, 0xFF404040, 0xFF404040));
        int left = x + 12;
        int top = y - 12;
        for (ClientTooltipComponent part : parts) {
            part.renderImage(font, left, top, this);
            top += part.getHeight();
        }
    }

    /** Every string drawn so far, where it landed on the GUI after the pose. */
    public List<Text> drawn() {
        return List.copyOf(drawn);
    }

    /**
     * What a reader sees: the drawn strings top to bottom, with the copies drawn for glow and shadow
     * dropped and the pieces of one line drawn glyph by glyph joined back into words and runs.
     */
    public List<Text> runs() {
        return runs(drawn);
    }

    /** The runs drawn in each colour, top to bottom, as "text #RRGGBB": what a reader sees, with the colours. */
    public List<String> colouredTexts() {
        List<Text> runs = new ArrayList<>();
        drawn.stream().collect(Collectors.groupingBy(t -> t.color() & 0xFFFFFF, LinkedHashMap::new, Collectors.toList()))
            .values().forEach(pieces -> runs.addAll(runs(pieces)));
        runs.sort(Comparator.comparingDouble((Text t) -> Math.round(t.y() / 4.0F)).thenComparingDouble(Text::x));
        return runs.stream().map(t -> t.text().strip() + String.format(" #%06X", t.color() & 0xFFFFFF)).toList();
    }

    private static List<Text> runs(List<Text> drawn) {
        List<Text> kept = new ArrayList<>();
        outer:
        for (Text text : drawn) {
            if (text.text().isBlank()) {
                continue;
            }
            for (Text other : kept) {
                if (other.text().equals(text.text()) && Math.abs(other.x() - text.x()) <= 2.5F
                        && Math.abs(other.y() - text.y()) <= 2.5F) {
                    continue outer;
                }
            }
            kept.add(text);
        }
        kept.sort(Comparator.comparingDouble(Text::y));
        List<Text> runs = new ArrayList<>();
        int start = 0;
        while (start < kept.size()) {
            float rowY = kept.get(start).y();
            int end = start;
            while (end < kept.size() && kept.get(end).y() - rowY <= 3.0F) {
                end++;
            }
            List<Text> row = new ArrayList<>(kept.subList(start, end));
            row.sort(Comparator.comparingDouble(Text::x));
            Text run = null;
            for (Text piece : row) {
                float gap = run == null ? Float.MAX_VALUE : piece.x() - (run.x() + run.width());
                if (run != null && gap <= 9.0F) {
                    String joined = run.text() + (gap >= 3.0F ? " " : "") + piece.text();
                    run = new Text(joined, run.x(), run.y(), piece.x() + piece.width() - run.x(), run.height(), run.color());
                } else {
                    if (run != null) {
                        runs.add(run);
                    }
                    run = piece;
                }
            }
            runs.add(run);
            start = end;
        }
        return runs;
    }

    /** The runs as plain strings, top to bottom. */
    public List<String> texts() {
        return runs().stream().map(Text::text).toList();
    }

    /** Paints a shape on the canvas (if any) in the colour, through the pose. */
    private void paint(int color, Consumer<Graphics2D> shape) {
        if (painter == null) {
            return;
        }
        Matrix4f m = pose.last().pose();
        painter.setTransform(new AffineTransform(m.m00(), m.m01(), m.m10(), m.m11(), m.m30(), m.m31()));
        painter.setColor(new Color(color, true));
        shape.accept(painter);
    }

    private void record(Font font, String text, int x, int y, int color, boolean dropShadow) {
        // As the game's font does, a colour without alpha is drawn opaque; the shadow is a quarter as bright.
        int argb = (color & 0xFC000000) == 0 ? color | 0xFF000000 : color;
        if (dropShadow) {
            paint(argb & 0xFF000000 | (argb & 0xFCFCFC) >> 2, g -> letters(g, text, x + 1, y + 1));
        }
        paint(argb, g -> letters(g, text, x, y));
        Matrix4f matrix = pose.last().pose();
        Vector3f from = matrix.transformPosition(x, y, 0.0F, new Vector3f());
        Vector3f to = matrix.transformPosition(x + font.width(text), y + font.lineHeight, 0.0F, new Vector3f());
        drawn.add(new Text(text, from.x, from.y, to.x - from.x, to.y - from.y, color));
    }

    /** The text in the font's 6-pixel cells; where Java 2D has no font, a block for each letter. */
    private static void letters(Graphics2D g, String text, int x, int y) {
        try {
            g.setFont(TEXT);
            g.drawString(text, x, y + 8);
        } catch (RuntimeException | Error noFont) {
            for (int i = 0; i < text.length(); i++) {
                if (!Character.isWhitespace(text.charAt(i))) {
                    g.fillRect(x + i * Font.CHAR_WIDTH, y + 1, Font.CHAR_WIDTH - 1, 7);
                }
            }
        }
    }

    /** A string as drawn: its top-left corner and size in GUI pixels, and its colour. */
    public record Text(String text, float x, float y, float width, float height, int color) {
        public double centreX() {
            return x + width / 2.0;
        }

        public double centreY() {
            return y + height / 2.0;
        }
    }
}
