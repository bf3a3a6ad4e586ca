package com.callalin.core.util;

import java.text.Normalizer;
import java.util.Locale;

/**
 * The canonical form of a text for searches and filters, applied on both sides of a comparison.
 */
public class StringUtils {

    /**
     * Lower-cased, trimmed and without accents; null stays null.
     */
    public static String normalize(CharSequence text) {
        if (text == null) {
            return null;
        }
        String decomposed = Normalizer.normalize(text.toString().trim(), Normalizer.Form.NFD);
        // NFD splits "É" into "E" plus a combining mark, \p{M} drops the mark, and the result is
        // "e". Locale.ROOT keeps the lower-casing independent of the device language.
        return decomposed.replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }
}
