/*
 * Delegates to VastAd.toDuration and turns only a NumberFormatException into a logged warning and
 * a result of 0; any other exception reaches the caller.
 */
package app.helper;

import app.vast.VastAd;
import logging.Logger;

/**
 * Reads a card's duration ("hh:mm:ss" or milliseconds) as VAST durations are read; 0 when it
 * does not parse.
 */
public class DurationParser {
    public static double parse(String duration) {
        try {
            return VastAd.toDuration(duration).getValue();
        } catch (NumberFormatException e) {
            Logger.warn("Invalid duration " + duration);
            return 0;
        }
    }
}
