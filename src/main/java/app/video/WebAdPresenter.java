/*
 * createView wires an MraidAdView's links and close control to this presenter. startAd then loads
 * the creative into it and fires the impression and creative view trackers. Link taps report the
 * ad's click, fire its click trackers and open the link. close and the back key fire the close
 * trackers and end the ad.
 */
package app.video;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import ad.model.Ad;
import ad.model.CampaignAd;
import config.AdConfig;
import constants.VideoEvent;
import manager.AdManager;
import mraid.MraidAdView;
import network.AdNetworkInfo;

/**
 * Shows a web creative as the ad itself, in an MraidAdView: the campaign's interstitial creative
 * (its markup), else its campaign form page. Showing it fires the impression trackers; a tapped
 * link counts as the ad's click and opens outside; the close control closes the ad.
 */
public class WebAdPresenter extends BaseAdPresenter {
    private final AdCallback callback;
    private MraidAdView adView;
    private MraidAdView.PermissionChromeClient permissionHandler;

    public WebAdPresenter(Context context, AdCallback callback, Ad ad, AdNetworkInfo networkInfo, AdConfig config) {
        super(context, ad, networkInfo, config);
        this.callback = callback;
        this.trackers = ad.getTrackers();
    }

    @Override
    public View createView() {
        // The context must be an Activity. listen returns the permission client, which is kept for
        // getPermissionHandler.
        adView = new MraidAdView((Activity) context, ad);
        permissionHandler = adView.listen((Activity) context, ad, new MraidAdView.LinkListener() {
            @Override
            public void onLink(String url) {
                onLinkClicked(url);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        return adView;
    }

    private void fireEvent(VideoEvent event) {
        if (trackers != null) {
            fireTrackers(trackers.get(event.getKey()));
        }
    }

    @Override
    public void startAd() {
        // An ad that is not a CampaignAd passes null markup and a null page, so nothing of its own
        // is loaded, yet the trackers and the start still fire.
        String creative = ad instanceof CampaignAd ? ((CampaignAd) ad).getInterstitialCreative() : null;
        String page = ad instanceof CampaignAd ? ((CampaignAd) ad).getCampaignFormUrl() : null;
        adView.load(creative, page, ad.getBaseUrl());
        fireEvent(VideoEvent.VIDEO_EVENT_IMPRESSION);
        fireEvent(VideoEvent.VIDEO_EVENT_CREATIVE_VIEW);
        callback.onAdStarted();
    }

    private void onLinkClicked(String url) {
        // The app hears of the click before the click trackers fire and the link opens.
        AdManager.getInstance().getAdNotifier().notifyAdClicked(getAdConfig(), getAdListener());
        fireEvent(VideoEvent.VIDEO_EVENT_VIEW_CLICK);
        openUrl(url);
    }

    public void close() {
        fireEvent(VideoEvent.VIDEO_EVENT_CLOSE);
        // Reported as neither a back press nor a completed ad.
        callback.onAdClosed(false, false);
    }

    @Override
    public BaseAdPresenter.PermissionHandler getPermissionHandler() {
        return permissionHandler;
    }

    @Override
    public void onBackPressed() {
        close();
    }

    @Override
    public void onViewDestroyed() {
        if (adView != null) {
            adView.webView.release();
        }
    }
}
