package com.google.android.gms.ads.mediation;

import android.content.Context;

import java.util.List;

/**
 * Stand-in for Google's mediation API (not served by any registry): the base of a mediation
 * adapter that AdMob initializes, asks for its versions and asks to load rewarded ads.
 */
public abstract class Adapter {
    public abstract VersionInfo getVersionInfo();

    public abstract VersionInfo getSDKVersionInfo();

    public abstract void initialize(Context context, InitializationCompleteCallback initializationCompleteCallback,
                                    List<MediationConfiguration> mediationConfigurations);

    public abstract void loadRewardedAd(MediationRewardedAdConfiguration mediationRewardedAdConfiguration,
                                        MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> callback);
}
