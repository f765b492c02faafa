/*
 * Runs the ad as a chain of fragments in one container. onCreate picks the first part; each part's
 * fragment reports back through onPartStarted, onPartClosed or onPartFailed; and showAdType swaps
 * in the next part. The ad, config and network info come from the intent extras and are passed to
 * every fragment as arguments. The finishing flag makes the closed and failed reports single and
 * mutually exclusive. completed carries the ad's result through to the closed report at the very
 * end.
 */
package com.tellalin.sdk;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import ad.fragment.CardAdFragment;
import ad.fragment.MraidCardFragment;
import ad.fragment.NativeVideoFragment;
import ad.fragment.VideoAdFragment;
import ad.fragment.VpaidAdFragment;
import ad.model.Ad;
import ad.model.AdCard;
import ad.model.AdUnit;
import ad.model.CampaignAd;
import app.helper.CardProcessor;
import app.video.AdPresenter;
import config.AdConfig;
import constants.AdType;
import logging.Logger;
import manager.AdManager;
import network.AdNetworkInfo;

/**
 * The SDK's full screen ad activity: shows the start card when the ad has one, then the ad
 * itself (a video, an IMA or VPAID page, or a web creative), then the end card when it has one
 * (an image, or an HTML card), and reports shown, failed and closed to the app
 * through AdManager's notifiers.
 */
public class TellalinAdActivity extends Activity {
    public boolean playButtonEnabled;
    public boolean playButtonAllowed;
    /**
     * The presenter of the part shown now, set by the presenter itself; the back key goes to it.
     */
    public AdPresenter presenter;
    private Ad ad;
    private AdConfig config;
    private AdNetworkInfo networkInfo;
    private FrameLayout container;
    /**
     * Set when the ad part closes, and reported by closeAd once any end card is done.
     */
    private boolean completed;
    private boolean finishing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readExtras();
        container = new FrameLayout(this);
        // The container needs an id for the fragment transactions that replace its content.
        container.setId(View.generateViewId());
        setContentView(container);
        if (ad == null || config == null || networkInfo == null) {
            // Missing extras fail the show at once. A missing config is replaced by a fresh
            // AdConfig so that the failure can still be reported.
            AdManager.getInstance().notifyAdFailed(config != null ? config : new AdConfig(), "No ad to show", null);
            finish();
            return;
        }
        // On re-creation the fragment manager restores the part already shown, so a part is chosen
        // only on a fresh start.
        if (savedInstanceState == null) {
            showAdType(CardProcessor.hasActiveCard(ad, 1) ? AdType.AD_TYPE_START_CARD : AdType.AD_TYPE_TELLALIN, false, false);
        }
    }

    private void readExtras() {
        ad = (Ad) getIntent().getSerializableExtra("AD_CAMPAIGN");
        config = (AdConfig) getIntent().getSerializableExtra("AD_CONFIG");
        networkInfo = (AdNetworkInfo) getIntent().getSerializableExtra("AD_NETWORK_INFO");
    }

    /**
     * A replay: the presenter starts this activity again with the ad, which shows the ad again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        readExtras();
        // A new intent skips the start card and goes straight to the ad.
        showAdType(AdType.AD_TYPE_TELLALIN, false, false);
    }

    /**
     * The back key goes to the shown part's presenter, which holds its rules.
     */
    @Override
    public void onBackPressed() {
        // With no presenter registered, the back key does nothing; back never finishes the
        // activity on its own.
        if (presenter != null) {
            presenter.onBackPressed();
        }
    }

    /**
     * Shows the given part of the ad in place of the current one. An end card that the ad does
     * not have closes the ad.
     */
    public void showAdType(AdType type, boolean backPressed, boolean completed) {
        Fragment fragment;
        boolean htmlContent;
        // Cleared so the back key cannot reach the old part. The new part's presenter registers
        // itself when it is built.
        presenter = null;
        if (type == AdType.AD_TYPE_TELLALIN) {
            htmlContent = ad instanceof CampaignAd && ((CampaignAd) ad).isWebCreative();
            // The order of checks matters: IMA tracking wins over VPAID, and only a web creative
            // that is neither of those gets the HTML fragment. Anything else plays as native
            // video.
            if (ad instanceof AdUnit && ((AdUnit) ad).getVastAd().imaTracking) {
                fragment = new VideoAdFragment();
            } else if (ad.isVpaid()) {
                fragment = new VpaidAdFragment();
            } else {
                fragment = htmlContent ? new MraidCardFragment() : new NativeVideoFragment();
            }
        } else {
            // Card 1 is the start card; any other type that is not the ad means the end card, 2.
            AdCard card = ad.getCard(type == AdType.AD_TYPE_START_CARD ? 1 : 2);
            if (card == null) {
                closeAd();
                return;
            }
            htmlContent = card.getCardType() == AdCard.CARD_TYPE_HTML;
            fragment = htmlContent ? new MraidCardFragment() : new CardAdFragment();
        }
        Bundle args = new Bundle();
        // Every part that is not the ad, whether start or end card, is flagged as a card.
        args.putBoolean("is_mraid_ad_type_card", type != AdType.AD_TYPE_TELLALIN);
        args.putSerializable("AD_CAMPAIGN", ad);
        args.putSerializable("AD_CONFIG", config);
        args.putSerializable("AD_NETWORK_INFO", networkInfo);
        args.putBoolean("is_card_type_start", type == AdType.AD_TYPE_START_CARD);
        fragment.setArguments(args);
        // commitAllowingStateLoss lets the part change even after the activity has saved its
        // state, where commit would throw.
        getFragmentManager().beginTransaction().replace(container.getId(), fragment).commitAllowingStateLoss();
    }

    /**
     * A part has started: the ad itself counts as displayed.
     */
    public void onPartStarted(AdType type) {
        Logger.debug("Started " + type);
        if (type == AdType.AD_TYPE_TELLALIN) {
            // Cards never count as a display; only the ad part does.
            AdManager.getInstance().getAdNotifier().notifyAdDisplayed(config);
        }
    }

    /**
     * A part has closed: the start card moves on to the ad, the ad to its end card, and the last
     * part closes the activity. For the ad, the last flag tells whether it played to its end.
     */
    public void onPartClosed(AdType type, boolean backPressed, boolean completed) {
        Logger.debug("Closed " + type);
        if (type == AdType.AD_TYPE_START_CARD) {
            showAdType(AdType.AD_TYPE_TELLALIN, backPressed, completed);
        } else if (type == AdType.AD_TYPE_TELLALIN) {
            this.completed = completed;
            // When the ad closes, the end card follows only if it is active. Otherwise the ad
            // closes with the stored result.
            if (CardProcessor.hasActiveCard(ad, 2)) {
                showAdType(AdType.AD_TYPE_END_CARD, backPressed, completed);
            } else {
                closeAd();
            }
        } else {
            closeAd();
        }
    }

    /**
     * A part has failed: a card is passed over, the ad itself fails the show.
     */
    public void onPartFailed(AdType type) {
        Logger.warn("Failed " + type);
        if (type == AdType.AD_TYPE_TELLALIN) {
            // Shares the finishing flag with closeAd, so after a failure no close is reported, and
            // the other way round.
            if (!finishing) {
                finishing = true;
                AdManager.getInstance().notifyAdFailed(config, "Ad playback failed", AdManager.getInstance().getAdListener(config.screenId));
                finish();
            }
        } else {
            // A failed card acts like a closed one: a start card moves on to the ad, and an end
            // card closes the ad.
            onPartClosed(type, false, false);
        }
    }

    /**
     * A permission asked for by the page of the shown HTML part: the answer goes to that part.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment fragment = getFragmentManager().findFragmentById(container.getId());
        // Only an HTML part's fragment takes the result; other parts ignore it.
        if (fragment instanceof MraidCardFragment) {
            ((MraidCardFragment) fragment).onPermissionResult(requestCode, permissions, grantResults);
        }
    }

    private void closeAd() {
        if (!finishing) {
            finishing = true;
            AdManager.getInstance().getAdNotifier().notifyAdClosed(config, completed);
            finish();
        }
    }
}
