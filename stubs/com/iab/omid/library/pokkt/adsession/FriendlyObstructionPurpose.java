package com.iab.omid.library.pokkt.adsession;

/**
 * Stand-in for the Open Measurement SDK's FriendlyObstructionPurpose (not served by any registry):
 * why a view lies over the measured ad.
 */
public enum FriendlyObstructionPurpose {
    VIDEO_CONTROLS,
    CLOSE_AD,
    NOT_VISIBLE,
    OTHER
}
