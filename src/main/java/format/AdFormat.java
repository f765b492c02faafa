/*
 * getValue returns the server number. The numbers skip 2 and NONE uses -1, so ordinal() cannot
 * stand in for them.
 */
package format;

/**
 * The ad formats, each with the number that the server sends as "ad_format". NONE is an untyped
 * (full screen) request.
 */
public enum AdFormat {
    NONE(-1),
    VIDEO(0),
    BANNER(1),
    INTERSTITIAL(3),
    BRANDING(4),
    NATIVE(5);

    private final int value;

    AdFormat(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
