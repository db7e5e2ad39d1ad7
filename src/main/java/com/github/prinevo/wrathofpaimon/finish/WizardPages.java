/*
 * Breaks text into pages of at most 190 characters, wrapping on whitespace and starting a new page
 * at each non-blank line. It returns an immutable list.
 */
package com.github.prinevo.wrathofpaimon.finish;

import java.util.ArrayList;
import java.util.List;

public final class WizardPages {
    public static final int PAGE_LENGTH = 190;

    private WizardPages() {}

    public static List<String> split(String text) {
        List<String> pages = new ArrayList<>();
        StringBuilder page = new StringBuilder();
        for (String paragraph : text.split("\\R")) {
            if (paragraph.isBlank()) continue;
            if (!page.isEmpty()) { pages.add(page.toString()); page.setLength(0); }
            for (String word : paragraph.trim().split("\\s+")) {
                // The +1 counts the joining space: a 185-character page takes a 4-character word
                // (190) but not a 5-character one. A single word longer than 190 still goes on a
                // page of its own, unsplit.
                if (!page.isEmpty() && page.length() + word.length() + 1 > PAGE_LENGTH) { pages.add(page.toString()); page.setLength(0); }
                if (!page.isEmpty()) page.append(' ');
                page.append(word);
            }
        }
        if (!page.isEmpty()) pages.add(page.toString());
        // Blank or empty input yields one fallback page instead of an empty list.
        return pages.isEmpty() ? List.of("Come back when you're ready.") : List.copyOf(pages);
    }
}
