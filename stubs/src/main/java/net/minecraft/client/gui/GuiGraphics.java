// Stand-in for the game's 2D drawing context: no GPU here, so drawn text is recorded with its place on the GUI; fills and textures change only pixels.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.mojang.blaze3d.platform.Window;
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

    private final PoseStack pose = new PoseStack();
    private final List<Text> drawn = new ArrayList<>();
    private final int width;
    private final int height;

    public GuiGraphics(Minecraft minecraft) {
        this.width = widthOf(minecraft);
        this.height = heightOf(minecraft);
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
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int colorTop, int colorBottom) {
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
    }

    public void setColor(float red, float green, float blue, float alpha) {
    }

    public void flush() {
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        String plain = text == null ? "" : text;
        record(font, plain, x, y, color);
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

    private void record(Font font, String text, int x, int y, int color) {
        Matrix4f matrix = pose.last().pose();
        Vector3f from = matrix.transformPosition(x, y, 0.0F, new Vector3f());
        Vector3f to = matrix.transformPosition(x + font.width(text), y + font.lineHeight, 0.0F, new Vector3f());
        drawn.add(new Text(text, from.x, from.y, to.x - from.x, to.y - from.y, color));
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
