/*
 * Each parse trims and then falls back to the default on any RuntimeException, which covers both
 * malformed text and a null value.
 */
package app.vast;

import java.util.regex.Pattern;

/**
 * Number parsing for VAST values: a value that does not parse gives the caller's default.
 */
public final class NumberUtils {
    private static final Pattern NUMERIC = Pattern.compile("\\d+(\\.\\d+)?");

    private NumberUtils() {
    }

    public static long parseLong(String value, long defaultValue) {
        try {
            return Long.parseLong(value.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public static int parseInt(String value, int defaultValue) {
        try {
            // " 7 " gives 7, but "7.5" or "" gives the default.
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public static double parseDouble(String value, double defaultValue) {
        try {
            return Double.parseDouble(value.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    /**
     * @return true for digits with an optional fraction, such as a VAST version "3.0"
     */
    public static boolean isNumeric(String value) {
        // No sign, exponent or trimming: "3.0" and "12" pass, while "-1", "3." and " 3" do not.
        return value != null && NUMERIC.matcher(value).matches();
    }
}
