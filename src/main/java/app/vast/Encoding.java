/*
 * Names the one charset, UTF-8, used to turn VAST text into bytes.
 */
package app.vast;

/**
 * The character set in which VAST documents are read and written.
 */
public final class Encoding {
    public static final String CHARSET = "UTF-8";

    private Encoding() {
    }
}
