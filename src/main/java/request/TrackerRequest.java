package request;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;

import app.helper.RequestBuilder;
import app.helper.StringUtils;
import app.vast.VastAd;
import logging.Logger;

/**
 * One tracker hit: an HTTP GET of a tracker url, sent in the background after its ad macros are
 * filled from the ad's tracking params (the ad's VAST data; null fills only the macros that need
 * no ad). The answer is not read beyond its status.
 */
public class TrackerRequest {
    private static final int TIMEOUT_MILLIS = 15000;

    private final Context context;
    private final String url;
    private final VastAd trackingParams;

    public TrackerRequest(Context context, String url, VastAd trackingParams) {
        this.context = context;
        this.url = url;
        this.trackingParams = trackingParams;
    }

    public void send() {
        if (!StringUtils.isNotEmpty(url)) {
            return;
        }
        StringUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                fire();
            }
        });
    }

    private void fire() {
        String filledUrl = url.trim();
        HttpURLConnection connection = null;
        try {
            filledUrl = RequestBuilder.applyAdMacros(filledUrl, context, trackingParams);
            connection = (HttpURLConnection) new URL(filledUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("GET");
            Logger.debug("tracker " + filledUrl + " answered " + connection.getResponseCode());
        } catch (Exception e) {
            Logger.error("Tracker failed: " + filledUrl, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
