/*
 * Copies the parsed VastAd into the base Ad fields in setVastAd, so the generic getters answer for
 * VAST ads, and keeps the VastAd itself as the tracking parameters. setVastAd must be called
 * before the ad is used; until then the base defaults apply and getTrackingParams returns null.
 * getActions merges the VAST icons with the extra actions.
 */
package ad.model;

import java.util.ArrayList;
import java.util.List;

import ad.response.AdResponseParser;
import app.settings.AdAction;
import app.vast.NumberUtils;
import app.vast.VastAd;
import logging.Logger;

/**
 * A VAST ad: the parsed VastAd with the cards, icons and extra actions built from it.
 */
public class AdUnit extends Ad {
    protected VastAd vastAd;
    protected List<AdAction> icons;

    public VastAd getVastAd() {
        return vastAd;
    }

    /**
     * Takes the offer, trackers and extension settings of the parsed VAST.
     */
    public void setVastAd(VastAd vastAd) {
        this.vastAd = vastAd;
        // The offer id is set before the extra actions are parsed below, because parseExtraActions
        // receives it.
        offerId = vastAd.adId;
        offerTitle = vastAd.adTitle;
        // The map is assigned, not rebuilt, so tracker changes made through the ad also show in
        // vastAd.
        trackers = vastAd.trackers;
        overlayUrl = vastAd.overlayUrl;
        gestureInfo = vastAd.gestureInfo;
        is360Video = vastAd.is360Video;
        omidEnabled = vastAd.isOmidEnabled;
        omidVendors = vastAd.verifications;
        clickThroughUrl = vastAd.clickThrough;
        baseUrl = vastAd.webViewBaseUrl;
        // With no media files the video url stays "", and getBestMediaFile is never asked to pick
        // from an empty list.
        videoUrl = vastAd.getMediaFiles().isEmpty() ? "" : vastAd.getBestMediaFile().getUrl();
        rewardMessage = vastAd.gratificationInfo;
        // Parses the gratification time with 0 as the fallback; for example "30" gives 30.
        rewardTime = NumberUtils.parseInt(vastAd.gratificationTime, 0);
        vc = vastAd.viewCost;
        // the VAST skipoffset is in milliseconds; without one the app's default applies
        skipTime = vastAd.skipOffset < 0 ? 0 : (int) (vastAd.skipOffset / 1000);
        replayMode = vastAd.hasVideoReplay() ? ReplayMode.REPLAY_MODE_VIDEO : ReplayMode.REPLAY_MODE_NONE;
        try {
            // Null or blank extra actions are skipped. A parse failure is only logged, so the ad
            // keeps its previous action list, which is empty by default.
            if (vastAd.extraActions != null && vastAd.extraActions.trim().length() > 0) {
                extraActions = AdResponseParser.parseExtraActions(offerId, vastAd.extraActions);
            }
        } catch (Exception e) {
            Logger.error("Failed To Parse Actions !", e);
        }
    }

    public List<AdAction> getIcons() {
        return icons;
    }

    public void setIcons(List<AdAction> icons) {
        this.icons = icons;
    }

    /**
     * The VAST icons, then the extra actions.
     */
    @Override
    public List<AdAction> getActions() {
        // Builds a new list on each call, icons first, so changing it touches neither icons nor
        // extraActions; null icons are skipped.
        List<AdAction> actions = new ArrayList<>();
        if (icons != null) {
            actions.addAll(icons);
        }
        actions.addAll(extraActions);
        return actions;
    }

    @Override
    public VastAd getTrackingParams() {
        return vastAd;
    }
}
