package com.google.android.gms.ads.mediation.customevent;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;

/**
 * Stand-in for Google's mediation API (not served by any registry): how a native custom event
 * tells AdMob that its ad loaded or failed.
 */
public interface CustomEventNativeListener {
    void onAdLoaded(UnifiedNativeAdMapper mapper);

    void onAdFailedToLoad(AdError adError);
}
