/*
 * Only VIDEO here; the Open Measurement SDK also defines display, audio and JavaScript-defined
 * creative types.
 */
package com.iab.omid.library.pokkt.adsession;

/**
 * Stand-in for the Open Measurement SDK's CreativeType (not served by any registry): the kind of
 * creative a session measures.
 */
public enum CreativeType {
    VIDEO
}
