/*
 * Builds the VPAID view and keeps the ad's tracker map, then acts on the calls the fragment
 * forwards. startAd shows the loader and loadVpaid fills the web view. onVideoStarted hides the
 * loader and fires the start trackers, openClickUrl handles clicks, and finishAd ends the ad. The
 * started and finished flags make the start and the end each happen at most once, whatever mix of
 * page events, close clicks and errors arrives. executeJavascript sends scripts into the page once
 * the view exists.
 */
package app.video;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import ad.model.Ad;
import app.helper.StringUtils;
import app.vast.VastAd;
import assets.ImageResources;
import config.AdConfig;
import constants.VideoEvent;
import logging.Logger;
import manager.AdManager;
import measurement.OmidManager;
import network.AdNetworkInfo;
import tracking.UrlPinger;
import webview.ActionWebView;

/**
 * Plays a VPAID ad: the VPAID page (AppConfig.vpaidTemplate, filled by VastAd.buildVpaidTag) in
 * a web view, with a loader and a close control over it. The fragment passes the page's events
 * on: its start fires the impression trackers, its clicks open outside, its skip (or the close
 * control) finishes the ad.
 */
public class VpaidAdPresenter extends BaseAdPresenter {
    public VpaidView vpaidView;
    private final AdCallback callback;
    private boolean started;
    private boolean finished;

    public VpaidAdPresenter(Context context, AdCallback callback, Ad ad, AdNetworkInfo networkInfo, AdConfig config) {
        super(context, ad, networkInfo, config);
        this.callback = callback;
        // The tracker map is taken from the ad at construction, so fireEvent has it before any
        // event arrives.
        this.trackers = ad.getTrackers();
    }

    /**
     * The VPAID web view, with the player's own views over it: the loader and the close button.
     */
    public static class VpaidView extends FrameLayout {
        private final ActionWebView webViewVPAID;
        private final ProgressBar loader;
        private final ImageButton closeButton;

        public VpaidView(Context context) {
            super(context);
            setBackgroundColor(Color.BLACK);
            webViewVPAID = new ActionWebView(context);
            webViewVPAID.setBackgroundColor(Color.BLACK);
            // The web view fills the frame. The loader and the close button are added after it, so
            // they draw on top.
            addView(webViewVPAID, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            loader = new ProgressBar(context);
            // Hidden until startAd shows it.
            loader.setVisibility(GONE);
            addView(loader, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            closeButton = new ImageButton(context);
            closeButton.setImageBitmap(ImageResources.getCloseButtonBitmap());
            closeButton.setBackgroundColor(Color.TRANSPARENT);
            closeButton.setTag("tellalin_tag_vpaid_close");
            addView(closeButton, new LayoutParams(StringUtils.dpToPx(context, 40), StringUtils.dpToPx(context, 40), Gravity.TOP | Gravity.END));
        }

        public ActionWebView getWebViewVPAID() {
            return webViewVPAID;
        }

        /**
         * The views that lie over the web view (friendly obstructions for measurement).
         */
        public List<View> getSubViews() {
            // The web view itself is left out; only the views drawn over it are returned.
            List<View> views = new ArrayList<>();
            views.add(loader);
            views.add(closeButton);
            return views;
        }
    }

    @Override
    public View createView() {
        vpaidView = new VpaidView(context);
        // Outside an Activity the web view is added without being initialized.
        if (context instanceof Activity) {
            vpaidView.getWebViewVPAID().initialize((Activity) context, ad);
        }
        vpaidView.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close control ends the ad with both flags false: not a back press, and not
                // completed.
                finishAd(false, false);
            }
        });
        return vpaidView;
    }

    @Override
    public void startAd() {
        // The loader stays up until onVideoStarted hides it, so the page's start event is what
        // clears it.
        showLoader(true);
    }

    /**
     * Loads the VPAID page built from the ad's VAST tag; without one the ad closes.
     */
    public void loadVpaid() {
        VastAd vastAd = ad.getTrackingParams();
        // Without tracking params the page is empty, and an empty page takes the error path below.
        String page = vastAd != null ? vastAd.buildVpaidTag() : "";
        if (!StringUtils.isNotEmpty(page)) {
            Logger.error("No VPAID page for the ad");
            // The error is reported before the close, so the host learns of the failure first.
            // finishAd's guard keeps any later close from firing twice.
            callback.onAdError();
            finishAd(false, false);
            return;
        }
        String baseUrl = ad.getBaseUrl();
        // An empty base url is passed as null.
        vpaidView.getWebViewVPAID().loadDataWithBaseURL(StringUtils.isNotEmpty(baseUrl) ? baseUrl : null,
                page, "text/html", "UTF-8", null);
    }

    /**
     * Runs the script in the page; the result is ignored.
     */
    public void executeJavascript(String script) {
        if (vpaidView != null) {
            // The null callback discards the script's result. Before createView, nothing runs.
            vpaidView.getWebViewVPAID().evaluateJavascript(script, null);
        }
    }

    /**
     * A click in the ad: reported to the app, its click trackers fired, the url opened outside.
     */
    public void openClickUrl(String url) {
        // The app hears of the click before the trackers fire and the link opens.
        AdManager.getInstance().getAdNotifier().notifyAdClicked(getAdConfig(), getAdListener());
        fireEvent(VideoEvent.VIDEO_EVENT_VIEW_CLICK);
        openUrl(url);
    }

    public void showLoader(boolean show) {
        if (vpaidView != null) {
            vpaidView.loader.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The ad has started: the impression, start and creative view trackers fire once, and the
     * host is told.
     */
    public void onVideoStarted() {
        // A repeated start event from the page returns here, so the impression is counted only
        // once.
        if (started) {
            return;
        }
        started = true;
        showLoader(false);
        fireEvent(VideoEvent.VIDEO_EVENT_IMPRESSION);
        fireEvent(VideoEvent.VIDEO_EVENT_START);
        fireEvent(VideoEvent.VIDEO_EVENT_CREATIVE_VIEW);
        // The ad's impression urls are pinged apart from the impression trackers, and only when
        // that list is non-null.
        if (ad.getImpressionUrls() != null) {
            new UrlPinger(context.getApplicationContext(), ad.getImpressionUrls()).send();
        }
        callback.onAdStarted();
    }

    /**
     * Ends the ad once: its measurement ends, the close trackers fire and the host is told.
     *
     * @param completed whether the ad played to its end
     */
    public void finishAd(boolean backPressed, boolean completed) {
        // Later calls, whether from the close control, the page or the error path, do nothing.
        if (finished) {
            return;
        }
        finished = true;
        OmidManager.getInstance().endSession(ad, 3);
        fireEvent(VideoEvent.VIDEO_EVENT_CLOSE);
        callback.onAdClosed(backPressed, completed);
    }

    public Ad getCampaign() {
        return ad;
    }

    private void fireEvent(VideoEvent event) {
        if (trackers != null) {
            fireTrackers(trackers.get(event.getKey()));
        }
    }
}
