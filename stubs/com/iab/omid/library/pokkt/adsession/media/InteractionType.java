package com.iab.omid.library.pokkt.adsession.media;

/**
 * Stand-in for the Open Measurement SDK's InteractionType (not served by any registry): how the
 * user touched the ad.
 */
public enum InteractionType {
    CLICK,
    INVITATION_ACCEPT
}
