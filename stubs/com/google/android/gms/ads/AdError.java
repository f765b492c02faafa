package com.google.android.gms.ads;

/**
 * Stand-in for Google's mediation API (not served by any registry): the error an adapter reports
 * to AdMob, a code, a message and the domain it comes from.
 */
public class AdError {
    private final int code;
    private final String message;
    private final String domain;

    public AdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDomain() {
        return domain;
    }
}
