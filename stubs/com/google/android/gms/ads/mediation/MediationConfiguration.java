package com.google.android.gms.ads.mediation;

import android.os.Bundle;

/**
 * Stand-in for Google's mediation API (not served by any registry): one ad unit's configuration
 * that AdMob passes to initialize, with the server parameters set for the adapter.
 */
public class MediationConfiguration {
    private final Bundle serverParameters;

    public MediationConfiguration(Bundle serverParameters) {
        this.serverParameters = serverParameters;
    }

    public Bundle getServerParameters() {
        return serverParameters;
    }
}
