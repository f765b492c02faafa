package ad.model;

import java.util.List;

import ad.response.AdResponseParser;
import app.settings.AdAction;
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
        offerId = vastAd.adId;
        offerTitle = vastAd.adTitle;
        trackers = vastAd.trackers;
        overlayUrl = vastAd.overlayUrl;
        gestureInfo = vastAd.gestureInfo;
        is360Video = vastAd.is360Video;
        omidEnabled = vastAd.isOmidEnabled;
        omidVendors = vastAd.verifications;
        try {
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
}
