// Stand-in for Minecraft's text style: colour, bold and italic.
package net.minecraft.network.chat;

/**
 * Accessors are color(), bold() and italic(); Minecraft has getColor(), isBold() and isItalic().
 */
public record Style(TextColor color, boolean bold, boolean italic) {
    public static final Style EMPTY = new Style(null, false, false);

    public Style withColor(TextColor color) {
        return new Style(color, bold, italic);
    }

    public Style withColor(int rgb) {
        return withColor(TextColor.fromRgb(rgb));
    }

    public Style withBold(boolean bold) {
        return new Style(color, bold, italic);
    }

    public Style withItalic(boolean italic) {
        return new Style(color, bold, italic);
    }
}
