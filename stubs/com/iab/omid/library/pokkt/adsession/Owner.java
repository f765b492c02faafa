/*
 * The Open Measurement SDK also has NONE, for a kind of event that no layer reports; this stub
 * lacks it.
 */
package com.iab.omid.library.pokkt.adsession;

/**
 * Stand-in for the Open Measurement SDK's Owner (not served by any registry): which layer, the
 * app's native code or the ad's JavaScript, reports a kind of event.
 */
public enum Owner {
    NATIVE,
    JAVASCRIPT
}
