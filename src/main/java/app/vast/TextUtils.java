/*
 * Provides the empty checks and the ordered multi-replace used on VAST text; isEmpty and isBlank
 * differ only on whitespace-only text.
 */
package app.vast;

/**
 * Null-safe text checks and replacements used while reading VAST documents.
 */
public final class TextUtils {
    private TextUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    /**
     * @return true for null, empty or whitespace-only text
     */
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }

    /**
     * Replaces every occurrence of each search string by the replacement at the same index, one
     * pair after the other.
     */
    public static String replaceAll(String text, String[] searches, String[] replacements) {
        if (text == null) {
            return null;
        }
        // Each pair sees the results of the earlier ones, so "a" with a→b and then b→c ends as
        // "c"; replacements needs at least as many entries as searches.
        for (int i = 0; i < searches.length; i++) {
            text = text.replace(searches[i], replacements[i]);
        }
        return text;
    }
}
