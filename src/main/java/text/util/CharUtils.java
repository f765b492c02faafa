/*
 * Thin static wrappers that hand character classification to CharTypes and char-to-text conversion
 * to CharConversions, which it extends.
 */
package text.util;

public final class CharUtils extends CharConversions {
    public static int getCodePointType(int codePoint) {
        return CharTypes.typeOf(codePoint);
    }

    public static boolean isIdentifierChar(char c) {
        return CharTypes.isIdentifierPart(c);
    }

    public static String charToString(char c) {
        return CharConversions.toText(c);
    }
}
