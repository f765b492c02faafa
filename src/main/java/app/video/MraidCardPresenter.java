/*
 * Shows an HTML card in an MraidAdView. createView wires the view's links, close control and
 * permission requests, and it must run before startAd loads the card into that view. Links tapped
 * in the page and the card's button both reach clickCard. The close control and the back key both
 * go through close. The presenter's shown, paused and destroyed calls resume, pause and release
 * the card's web view.
 */
package app.video;

import android.app.Activity;
import android.content.Context;
import android.view.View;


import ad.model.Ad;
import ad.model.AdCard;
import app.helper.StringUtils;
import config.AdConfig;
import constants.VideoEvent;
import mraid.MraidAdView;
import network.AdNetworkInfo;

/**
 * Shows an HTML start or end card in an MraidAdView: its markup or page, a close control and,
 * on an end card with a click-through, the card's button. Showing it fires its view trackers; a
 * click on the button or a tapped link fires its click trackers and opens the link (the
 * click-through for the button) and adds its calendar event.
 */
public class MraidCardPresenter extends BaseAdPresenter {
    private final int order;
    private final AdCallback callback;
    private final AdCard card;
    private MraidAdView adView;
    private MraidAdView.PermissionChromeClient permissionHandler;

    /**
     * @param order 1 for the start card, 2 for the end card
     */
    public MraidCardPresenter(Context context, int order, AdCallback callback, Ad ad, AdNetworkInfo networkInfo, AdConfig config) {
        super(context, ad, networkInfo, config);
        this.order = order;
        this.callback = callback;
        this.card = ad.getCard(order);
    }

    @Override
    public View createView() {
        // The context must be an Activity here, because the view is built with it.
        adView = new MraidAdView((Activity) context, ad);
        // listen returns the client that takes the page's permission requests. It is kept for
        // getPermissionHandler so that the activity's permission results reach it.
        permissionHandler = adView.listen((Activity) context, ad, new MraidAdView.LinkListener() {
            @Override
            public void onLink(String url) {
                onCardLink(url);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        // Only an end card (order 2) with a non-empty click-through shows its button. A start card
        // never does.
        if (order == 2 && card != null && StringUtils.isNotEmpty(card.getClickThrough())) {
            adView.cardButton.setVisibility(View.VISIBLE);
        }
        return adView;
    }

    @Override
    public void startAd() {
        if (card != null) {
            // The card's markup, its page url and the ad's base url all go to the view. With a
            // null card nothing is loaded, but the view trackers and the start are still reported.
            adView.load(card.getHtml(), card.getUrl(), ad.getBaseUrl());
        }
        fireCardTrackers(card, VideoEvent.VIDEO_EVENT_END_CARD_VIEW);
        callback.onAdStarted();
    }

    /**
     * The card's button: the click trackers, the click-through and the calendar event. The
     * fragment has recorded the click for measurement already.
     */
    @Override
    public void onCardClick(View v) {
        if (card != null) {
            onCardLink(card.getClickThrough());
        }
    }

    private void onCardLink(String url) {
        if (card == null) {
            return;
        }
        clickCard(card, url);
    }

    public void close() {
        fireCardTrackers(card, VideoEvent.VIDEO_EVENT_CLOSE_LINEAR);
        // Reported as neither a back press nor a completion, like every card close.
        callback.onAdClosed(false, false);
    }

    @Override
    public BaseAdPresenter.PermissionHandler getPermissionHandler() {
        return permissionHandler;
    }

    @Override
    public void onViewClicked(View v) {
        // A click on the view acts as a click on the card's button, so it reaches the
        // click-through.
        onCardClick(v);
    }

    @Override
    public void onAdShown(boolean fromCache) {
        if (adView != null) {
            adView.webView.onResume();
        }
    }

    @Override
    public void onAdPaused() {
        if (adView != null) {
            adView.webView.onPause();
        }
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
