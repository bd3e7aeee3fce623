package de.teldatix.android.eyeguidecf;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds a web link inside free text, such as a talk's location that carries its voting page.
 */
public final class LinkExtractor {

    /**
     * Case-insensitive scheme. A link ends at whitespace, a quote or an angle bracket.
     */
    private static final Pattern URL = Pattern.compile("(?i)https?://[^\\s\"'<>]+");

    private LinkExtractor() {
    }

    /**
     * The first http or https link in text, without trailing punctuation; null when there is
     * none.
     */
    public static String extractUrl(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = URL.matcher(text);
        if (!matcher.find()) {
            return null;
        }
        // A link ending in ")." loses both characters.
        return matcher.group().replaceAll("[.,;:!?)\\]]+$", "");
    }
}
