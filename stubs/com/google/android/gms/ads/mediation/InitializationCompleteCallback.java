package com.google.android.gms.ads.mediation;

/**
 * Stand-in for Google's mediation API (not served by any registry): how an adapter tells AdMob
 * that its initialization succeeded or failed.
 */
public interface InitializationCompleteCallback {
    void onInitializationSucceeded();

    void onInitializationFailed(String error);
}
