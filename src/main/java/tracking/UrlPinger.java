package tracking;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.helper.StringUtils;
import app.vast.Tracker;
import request.TrackerRequest;

/**
 * Fires a list of trackers: one background GET per tracker url, through TrackerRequest (only the
 * macros that need no ad are filled).
 */
public class UrlPinger {
    private final Context context;
    private final List<Tracker> trackers;

    public UrlPinger(Context context, List<Tracker> trackers) {
        this.context = context;
        this.trackers = trackers == null ? new ArrayList<Tracker>() : new ArrayList<>(trackers);
    }

    /**
     * Null trackers and empty urls are skipped.
     */
    public void send() {
        for (Tracker tracker : trackers) {
            if (tracker != null && StringUtils.isNotEmpty(tracker.getUrl())) {
                new TrackerRequest(context, tracker.getUrl().trim(), null).send();
            }
        }
    }
}
