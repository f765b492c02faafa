package util;

import android.content.Context;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import ad.model.Ad;
import ad.nielsen.NielsenData;
import app.helper.QueryUtils;
import app.helper.StringUtils;
import request.TrackerRequest;

/**
 * Reports video playback to Nielsen Digital Ad Ratings for an ad that carries Nielsen data: once
 * its video has played (the first progress past 0 ms), one GET of the Nielsen url with the ad's
 * ci, ca, cr (creative id) and pc (placement id). A replay is not reported again.
 */
public class PlaybackReporter {
    // the ads already reported, by identity; touched on the main thread only
    private static final Set<Ad> reported = Collections.newSetFromMap(new WeakHashMap<Ad, Boolean>());

    /**
     * @param position the player position in milliseconds
     */
    public static void onProgress(Context context, int position, Ad ad) {
        if (ad == null || ad.replayed || position <= 0) {
            return;
        }
        NielsenData nielsen = ad.getNielsenData();
        if (nielsen == null || !StringUtils.isNotEmpty(nielsen.getUrl()) || !reported.add(ad)) {
            return;
        }
        StringBuilder url = new StringBuilder(nielsen.getUrl().trim());
        QueryUtils.appendParam(url, url.indexOf("?") < 0 ? "?ci=" : "&ci=", nielsen.getCi());
        QueryUtils.appendParam(url, "&ca=", nielsen.getCa());
        QueryUtils.appendParam(url, "&cr=", nielsen.getCreativeId());
        QueryUtils.appendParam(url, "&pc=", nielsen.getPlacementId());
        new TrackerRequest(context.getApplicationContext(), url.toString(), ad.getTrackingParams()).send();
    }
}
