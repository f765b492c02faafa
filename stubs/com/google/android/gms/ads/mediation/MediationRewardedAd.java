package com.google.android.gms.ads.mediation;

import android.content.Context;

/**
 * Stand-in for Google's mediation API (not served by any registry): a loaded rewarded ad that
 * AdMob asks to show.
 */
public interface MediationRewardedAd {
    void showAd(Context context);
}
