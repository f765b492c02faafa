package text.util;

/**
 * Conversions from characters to text; CharUtils extends it.
 */
public class CharConversions {

    public static String toText(char c) {
        return String.valueOf(c);
    }
}
