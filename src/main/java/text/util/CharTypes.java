package text.util;

/**
 * Character classification: the Unicode general category of a code point and whether a char may
 * be part of an identifier.
 */
public class CharTypes {

    /** The Unicode general category, one of Character's type constants such as UPPERCASE_LETTER. */
    public static int typeOf(int codePoint) {
        return Character.getType(codePoint);
    }

    public static boolean isIdentifierPart(char c) {
        return Character.isJavaIdentifierPart(c);
    }
}
