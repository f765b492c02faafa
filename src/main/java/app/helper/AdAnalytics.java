/*
 * Both methods open their own OfferDatabase for a single call, close it in finally, and catch
 * every Throwable, so a database failure is logged and never reaches the caller. getCachedOfferIds
 * reads the offer ids of tbl_offer into a comma-joined string for a request. sendAdInfo writes the
 * shown ad's offer into the same table, updating its row or inserting one.
 */
package app.helper;

import android.content.Context;
import android.database.Cursor;

import ad.model.Ad;
import logging.Logger;

/**
 * Reads back what the SDK has recorded, for the ad request, and records the offers shown.
 */
public class AdAnalytics {

    /**
     * The offer ids stored in tbl_offer, oldest first, joined by commas; "" when there are none or
     * the database cannot be read.
     */
    public static String getCachedOfferIds(Context context) {
        StringBuilder ids = new StringBuilder();
        OfferDatabase database = null;
        try {
            database = new OfferDatabase(context).open();
            Cursor cursor = database.query("tbl_offer", 1, null, "sr_no");
            if (cursor != null) {
                try {
                    // This throws when the column is missing; the inner finally still closes the
                    // cursor, and the outer catch logs the error and "" is returned.
                    int column = cursor.getColumnIndexOrThrow("offer_id");
                    while (cursor.moveToNext()) {
                        String offerId = cursor.getString(column);
                        // Empty ids are skipped, and a comma goes only before each later id, so
                        // rows "a", "", "b" give "a,b" with no empty entry.
                        if (StringUtils.isNotEmpty(offerId)) {
                            if (ids.length() > 0) {
                                ids.append(",");
                            }
                            ids.append(offerId);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Throwable t) {
            Logger.error("Could not read cached offer ids", t);
        } finally {
            // Closes only when open returned a database that has a helper, so a failed open does
            // not raise a second error here.
            if (database != null && database.openHelper != null) {
                database.close();
            }
        }
        return ids.toString();
    }

    /**
     * Records that the ad's offer was shown: its tbl_offer row gets the current time as use_date;
     * an offer without a row gets one with its video url. An ad without offer id is not recorded.
     */
    public static void sendAdInfo(Context context, Ad ad) {
        if (ad == null || !StringUtils.isNotEmpty(ad.getOfferId())) {
            return;
        }
        OfferDatabase database = null;
        try {
            database = new OfferDatabase(context.getApplicationContext()).open();
            String useDate = String.valueOf(DeviceInfo.getCurrentTimeMillis());
            // Updating first and inserting only when no row matched avoids adding a second row for
            // an offer that already has one.
            int updated = database.update("tbl_offer", new String[]{"use_date"}, new String[]{useDate},
                    "offer_id = ?", new String[]{ad.getOfferId()});
            if (updated == 0) {
                // getVideoUrl may be overridden, so a CampaignAd stores its form url here.
                database.insert("tbl_offer", 1, new String[]{ad.getOfferId(), useDate, "", ad.getVideoUrl()});
            }
            Logger.debug("recorded offer " + ad.getOfferId() + " as shown");
        } catch (Throwable t) {
            Logger.error("Could not record the shown offer", t);
        } finally {
            if (database != null && database.openHelper != null) {
                database.close();
            }
        }
    }
}
