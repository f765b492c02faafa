/*
 * Fills in missing event keys of an ad unit's tracker map, so a lookup by any VideoEvent key finds
 * a list.
 */
package app.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ad.model.AdUnit;
import app.vast.Tracker;
import constants.VideoEvent;

/**
 * Tracker map helpers for parsed ads.
 */
public class TrackingUtils {

    /**
     * Gives the unit an (empty) tracker list for every video event that the VAST left out, so
     * that the player can look up and mark any event's trackers.
     */
    public static void addDefaultTrackers(AdUnit adUnit) {
        Map<String, List<Tracker>> trackers = adUnit.getTrackers();
        for (VideoEvent event : VideoEvent.values()) {
            // A key mapped to null is replaced too; lists already present are kept, and the map
            // must allow put.
            if (trackers.get(event.getKey()) == null) {
                trackers.put(event.getKey(), new ArrayList<>());
            }
        }
    }
}
