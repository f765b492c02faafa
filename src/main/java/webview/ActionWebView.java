package webview;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import ad.model.Ad;

/**
 * A web view that shows an ad's action or overlay content, released when the ad closes.
 */
public class ActionWebView extends WebView {

    public ActionWebView(Context context) {
        super(context);
    }

    /**
     * Sets the view up to play the ad's page: scripts, storage and media that play without a
     * tap; zoom and scrolling only when a web creative allows them.
     */
    public void initialize(Activity activity, Ad ad) {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        boolean zoom = ad instanceof ad.model.CampaignAd && ((ad.model.CampaignAd) ad).canZoom;
        settings.setSupportZoom(zoom);
        settings.setBuiltInZoomControls(zoom);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
    }

    /**
     * Stops loading, leaves its parent and frees the page.
     */
    public void release() {
        stopLoading();
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        destroy();
    }
}
