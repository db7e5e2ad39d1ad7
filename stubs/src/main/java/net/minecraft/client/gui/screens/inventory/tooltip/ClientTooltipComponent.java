// Stand-in for the game's client-side tooltip part: a block of a tooltip with its own size and drawing, made from a text line or from tooltip data.
package net.minecraft.client.gui.screens.inventory.tooltip;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

public interface ClientTooltipComponent {
    /** The table RegisterClientTooltipComponentFactoriesEvent fills: the client part for each kind of tooltip data. */
    Map<Class<? extends TooltipComponent>, Function<TooltipComponent, ClientTooltipComponent>> FACTORIES = new HashMap<>();

    int getHeight();

    int getWidth(Font font);

    default void renderImage(Font font, int x, int y, GuiGraphics graphics) {
    }

    static ClientTooltipComponent create(FormattedText text) {
        return new Line(text);
    }

    static ClientTooltipComponent create(TooltipComponent data) {
        Function<TooltipComponent, ClientTooltipComponent> factory = FACTORIES.get(data.getClass());
        if (factory == null) {
            throw new IllegalArgumentException("No client tooltip factory for " + data.getClass().getName());
        }
        return factory.apply(data);
    }

    /** One line of tooltip text. */
    record Line(FormattedText text) implements ClientTooltipComponent {
        @Override
        public int getHeight() {
            return 10;
        }

        @Override
        public int getWidth(Font font) {
            return font.width(text);
        }

        @Override
        public void renderImage(Font font, int x, int y, GuiGraphics graphics) {
            graphics.drawString(font, text.getString(), x, y, 0xFFFFFFFF);
        }
    }
}
