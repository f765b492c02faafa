package app.helper;

import android.content.Context;
import android.database.Cursor;

import logging.Logger;

/**
 * Reads back what the SDK has recorded, for the ad request.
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
                    int column = cursor.getColumnIndexOrThrow("offer_id");
                    while (cursor.moveToNext()) {
                        String offerId = cursor.getString(column);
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
            if (database != null && database.openHelper != null) {
                database.close();
            }
        }
        return ids.toString();
    }
}
