package com.iab.omid.library.pokkt;

import android.content.Context;

/**
 * Stand-in for the Open Measurement SDK's Omid entry point (the OM SDK is not served by any
 * registry): the SDK must be activated once before any ad session is made.
 */
public final class Omid {
    private static boolean active;

    private Omid() {
    }

    public static void activate(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Application Context cannot be null");
        }
        active = true;
    }

    public static boolean isActive() {
        return active;
    }
}
