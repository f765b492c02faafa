/*
 * Checks the native custom event against the host's ad server with an empty screen list, a partly
 * failing list and a wholly failing list, and checks that onDestroy releases the ad only once.
 * Each test gets a fresh host and initializes the SDK first, so one request reaches a load or a
 * final failure.
 */
package com.tellalin.wrapper.thirdparty.AdMob;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ad.model.NativeAd;
import pi.SdkManager;

@RunWith(RobolectricTestRunner.class)
public class TellalinCustomNativeTest {
    private AdMobHost host;
    private final TellalinCustomNative custom = new TellalinCustomNative();

    @Before
    public void setUp() throws Exception {
        host = new AdMobHost();
        SdkManager.getInstance().init("demo-app", "demo-key", host.activity, null);
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    private void request(String screens) throws Exception {
        custom.requestNativeAd(host.activity, host.nativeListener(), AdMobHost.parameter(screens), host.nativeRequest(), null);
    }

    @Test
    public void emptyScreenFailsWithCode1() throws Exception {
        request("");
        // There is no await here, so the code 1 failure has to arrive before requestNativeAd
        // returns.
        assertEquals(List.of("onAdFailedToLoad(1)"), host.events);
    }

    @Test
    public void failedScreenMovesOnToTheNextWhichLoads() throws Exception {
        request("a, b");
        host.await("onAdLoaded");
        // Screens are tried in the given order, and the space after the comma in "a, b" does not
        // reach the screen names sent to the server.
        assertEquals(List.of("a", "b"), host.requestedScreens());
        String base = host.server.getBaseUrl();
        assertEquals(List.of("onAdLoaded(headline=Tellalin Racer, body=Race through forty tracks., callToAction=Install, icon="
                + base + "/icon.png, image=" + base + "/main.png, starRating=4.5)"), host.events);
    }

    @Test
    public void allScreensFailingGivesCode3() throws Exception {
        // Both screens fail, first a and then empty, and together they give a single callback with
        // code 3.
        request("a,empty");
        host.await("onAdFailedToLoad");
        assertEquals(List.of("a", "empty"), host.requestedScreens());
        assertEquals(List.of("onAdFailedToLoad(3)"), host.events);
    }

    @Test
    public void onDestroyDestroysTheAdOnce() {
        AtomicInteger destroyed = new AtomicInteger();
        // adReady is handed a NativeAd directly, so the test needs no server to have an ad to
        // destroy.
        custom.adReady("b", new NativeAd() {
            @Override
            public void destroy() {
                destroyed.incrementAndGet();
            }
        });
        custom.onDestroy();
        // The second onDestroy must not call destroy again.
        custom.onDestroy();
        assertEquals(1, destroyed.get());
    }
}
