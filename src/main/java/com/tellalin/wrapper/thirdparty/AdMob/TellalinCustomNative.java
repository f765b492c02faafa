/*
 * Bridges a Google Mobile Ads custom-event native request to the AdManager native API, trying one
 * screen id after another until one loads. requestNativeAd checks the server parameter and fills
 * screenIds from its comma-separated "SCREEN" value. It then stores the listener and context and
 * asks AdManager for the first screen, with this object as the NativeAdListener. adFailed moves
 * screenIndex on to request the next screen, and reports failure to the stored listener once the
 * list runs out. adReady wraps the loaded ad in a NativeAdWrapper and passes it to onAdLoaded, and
 * onDestroy later destroys that wrapped ad.
 */
package com.tellalin.wrapper.thirdparty.AdMob;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.NativeMediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventNative;
import com.google.android.gms.ads.mediation.customevent.CustomEventNativeListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import pi.SdkManager;

import manager.AdManager;

import ad.model.NativeAd;
import nativead.NativeAdSpec;

import yc.AdSdk;
import yc.NativeAdWrapper;

import logging.Logger;

public class TellalinCustomNative implements CustomEventNative, AdManager.NativeAdListener {

    private CustomEventNativeListener listener;
    private NativeAdSpec nativeAdSpec;
    private Context context;
    /**
     * Screen ids taken from the "SCREEN" parameter, tried in list order; screenIndex points at the
     * one currently requested.
     */
    private List<String> screenIds = new ArrayList<>();
    private int screenIndex = 0;
    /**
     * Wrapped ad last handed to the listener; onDestroy destroys it and clears this field.
     */
    private NativeAdWrapper nativeAd;
    public static final String TAG = TellalinCustomNative.class.getSimpleName();

    public TellalinCustomNative() {
        nativeAdSpec = new NativeAdSpec();
    }


    @Override
    public void requestNativeAd(final Context context, CustomEventNativeListener customEventNativeListener, String serverParameter, final NativeMediationAdRequest mediationNativeAdRequest, Bundle serverBundle) {
        try {
            Log.i(TAG,"Request Native Ad from wrapper");
            // When the parameters are not valid, the request fails with code 1 and the SDK is not
            // touched.
            boolean valid = AdSdk.parseServerParameters(context, serverParameter);
            if(valid) {
                if(AdSdk.isInitialized()) {
                    JSONObject jsonObject = new JSONObject(serverParameter);
                    String strScreenIds = jsonObject.optString("SCREEN", "");


                    //Populate screenIds
                    if(!TextUtils.isEmpty(strScreenIds)) {
                        // Example: "a, b,,c" splits into "a", " b", "" and "c"; the empty piece is
                        // skipped and the rest are trimmed, giving a, b, c.
                        String[] screens = strScreenIds.split(",");
                        if(screens.length > 0) {
                            for(String screen : screens) {
                                if(!TextUtils.isEmpty(screen))
                                    this.screenIds.add(screen.trim());
                            }
                        }
                    }

                    // This failure happens before the listener is stored, so no later AdManager
                    // callback can report to it.
                    if(screenIds.isEmpty()) {
                        Logger.debug(" Invalid screenIds. Abort request");
                        customEventNativeListener.onAdFailedToLoad(new AdError(1, "", ""));
                        return;
                    }

                    screenIndex = 0;
                    this.listener = customEventNativeListener;
                    // Start-muted is copied only when the request carries video options; otherwise
                    // the spec keeps its own setting.
                    if (mediationNativeAdRequest.getNativeAdRequestOptions().getVideoOptions() != null)
                        nativeAdSpec.setStartMuted(mediationNativeAdRequest.getNativeAdRequestOptions().getVideoOptions().getStartMuted());

                    this.context = context;
                    AdSdk.setContext(context);

                    // The outcome comes back through adReady or adFailed.
                    AdManager.requestNativeAd(screenIds.get(screenIndex), this, nativeAdSpec);
                } else {
                    Logger.info("Tellalin SDK initializing");
                    // With the SDK not yet initialized, init starts with no callback and this
                    // request fails at once with code 3. A context that is not an Activity throws
                    // here and is reported with code 1 by the catch below.
                    SdkManager.getInstance().init(AdSdk.appId, AdSdk.securityKey, (Activity) context, null);
                    customEventNativeListener.onAdFailedToLoad(new AdError(3, "", ""));
                }
            } else {
                customEventNativeListener.onAdFailedToLoad(new AdError(1, "", ""));
            }
        } catch (Throwable t) {
            // Any throwable, including a JSON parse error, is reported as code 1; the inner try
            // keeps an exception from the listener itself from escaping.
            try {
                Logger.error("Failed to load Native Ad", t);
                customEventNativeListener.onAdFailedToLoad(new AdError(1, "", ""));
            } catch (Throwable e) {}
        }
    }

    @Override
    public void onDestroy() {
        Logger.debug("destroy");
        if (nativeAd != null && nativeAd.ad != null) {
            nativeAd.ad.destroy();
            nativeAd = null;
        }
    }

    @Override
    public void onPause() {
        Logger.debug("pause");
    }

    @Override
    public void onResume() {
        Logger.debug("resume");
    }

    //NativeAdListener

    @Override
    public void adReady(String screenId, NativeAd nativeAd) {
        try {
            Logger.debug("ad loaded");
            // Uses the context stored by requestNativeAd. If wrapping or onAdLoaded throws, the
            // listener is told with code 0 instead.
            this.nativeAd = new NativeAdWrapper(context, nativeAd);
            if(listener != null) {
                listener.onAdLoaded(this.nativeAd);
            }
        } catch (Throwable e) {
            try {
                if(listener != null) {
                    listener.onAdFailedToLoad(new AdError(0, "", ""));
                }
            } catch(Throwable t) {
                Logger.logException(t);
            }
        }
    }

    @Override
    public void adClosed(String screenId, boolean completed) {
        Logger.debug("ad closed ");
    }

    @Override
    public void adFailed(String screenId, String errMsg) {
        try {
            Logger.debug(errMsg);

            // Example with three screens: index 0 fails, so index 1 is requested; that fails, so
            // index 2 is requested; when that fails, 2+1 is not below 3 and the listener gets code
            // 3.
            if(screenIndex+1 < screenIds.size()) {
                AdManager.requestNativeAd(screenIds.get(++screenIndex), this, nativeAdSpec);
            } else {
                if(listener != null) {
                    listener.onAdFailedToLoad(new AdError(3, "", ""));
                }
            }

        } catch (Throwable e) {
            // An error while requesting the next screen is also reported as code 3.
            try {
                if(listener != null){
                    listener.onAdFailedToLoad(new AdError(3, "", ""));
                }
            } catch(Throwable t) {
                Logger.logException(t);
            }
        }
    }
}
