// Stand-in for the game's line splitter: breaks text into lines that fit a width, at the last space
// that fits, or inside a word that is wider than the line alone.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class StringSplitter {
    private final ToIntFunction<String> width;

    public StringSplitter(ToIntFunction<String> width) {
        this.width = width;
    }

    public List<FormattedText> splitLines(String text, int maxWidth, Style style) {
        List<FormattedText> lines = new ArrayList<>();
        int start = 0;
        while (start < text.length()) {
            int end = start + 1;
            while (end < text.length() && width.applyAsInt(text.substring(start, end + 1)) <= maxWidth) end++;
            int space = text.lastIndexOf(' ', end);
            if (end < text.length() && space > start) end = space;
            String line = text.substring(start, end);
            lines.add(() -> line);
            start = end < text.length() && text.charAt(end) == ' ' ? end + 1 : end;
        }
        return lines;
    }
}
