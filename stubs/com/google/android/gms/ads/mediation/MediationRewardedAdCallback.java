package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.rewarded.RewardItem;

/**
 * Stand-in for Google's mediation API (not served by any registry): what an adapter tells AdMob
 * about a rewarded ad being shown.
 */
public interface MediationRewardedAdCallback {
    void onAdOpened();

    void onVideoStart();

    void reportAdImpression();

    void reportAdClicked();

    void onUserEarnedReward(RewardItem rewardItem);

    void onVideoComplete();

    void onAdClosed();

    void onAdFailedToShow(AdError adError);
}
