/*
 * Runs the native custom event as a printed demo, not a check: two fresh TellalinCustomNative
 * objects send the same parameter, the host waits for a load, and then the screens the ad server
 * was asked for are printed.
 */
package com.tellalin.wrapper.thirdparty.AdMob;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Example: a native ad through the AdMob custom event for SCREEN "a, b", from the ad server
 * stand-in, where screen a has no fill. AdMob's first request finds the SDK not initialized (it
 * fails with code 3 and starts the SDK); the next one loads. Prints every callback with the
 * loaded ad's fields. Run: mvn -q test -Dtest=NativeExample
 */
@RunWith(RobolectricTestRunner.class)
public class NativeExample {

    @Test
    public void run() throws Exception {
        AdMobHost host = new AdMobHost();
        try {
            String parameter = AdMobHost.parameter("a, b");
            new TellalinCustomNative().requestNativeAd(host.activity, host.nativeListener(), parameter, host.nativeRequest(), null);
            // The await below waits for this second request, not the first.
            new TellalinCustomNative().requestNativeAd(host.activity, host.nativeListener(), parameter, host.nativeRequest(), null);
            host.await("onAdLoaded");
            System.out.println("ad server was asked for screens " + host.requestedScreens());
        } finally {
            // Stopping the server in finally frees it even when a request or the await throws.
            host.server.stop();
        }
    }
}
