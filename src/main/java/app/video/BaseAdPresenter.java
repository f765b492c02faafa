/*
 * Holds the state and helpers every presenter uses, and gives empty defaults for the AdPresenter
 * calls so a subclass overrides only what it reacts to. Construction reads the app's video
 * defaults and, inside the ad activity, makes the new presenter the one the back key goes to. A
 * host calls getView, which builds the view once, then start, pause or resume as the screen
 * changes, and release at the end. Trackers fire through fireTrackers, which the card and event
 * helpers feed. startTimer drives the PlaybackListener tick loop on the main thread until its
 * duration ends.
 */
package app.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.util.List;
import java.util.Map;

import ad.model.Ad;
import ad.model.AdCard;
import app.helper.CalendarEvents;
import app.helper.StringUtils;
import app.settings.AdSettings;
import app.vast.Tracker;
import browser.LinkOpener;
import com.tellalin.sdk.TellalinAdActivity;
import config.AdConfig;
import constants.VideoEvent;
import listener.PlaybackListener;
import logging.Logger;
import manager.AdManager;
import network.AdNetworkInfo;
import request.TrackerRequest;
import state.VideoAdState;
import wc.VideoConfig;

/**
 * What every presenter shares: the ad, its request config (adConfig) and the app's player
 * defaults, the tracker map, firing trackers, opening links and the playback timer.
 */
public abstract class BaseAdPresenter implements AdPresenter {
    public final Context context;
    public Ad ad;
    public final AdNetworkInfo networkInfo;
    public final AdConfig adConfig;
    public final VideoConfig defaults;
    /**
     * The ad's trackers by event, loaded when the presenter is set up.
     */
    public Map<String, List<Tracker>> trackers;
    public long remainingTime;
    /**
     * The share of the video played so far, in percent.
     */
    public int progress;
    public VideoAdState videoAdState;
    public MediaPlayer player;
    private View view;
    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    private Runnable timerTick;

    public BaseAdPresenter(Context context, Ad ad, AdNetworkInfo networkInfo, AdConfig config) {
        this.context = context;
        this.ad = ad;
        this.networkInfo = networkInfo;
        this.adConfig = config;
        this.defaults = AdManager.getVideoConfig();
        // Registering here means each newly built presenter replaces the activity's current one,
        // so the back key reaches the latest part. Outside that activity nothing is registered.
        if (context instanceof TellalinAdActivity) {
            ((TellalinAdActivity) context).presenter = this;
        }
    }

    /**
     * The presenter's view, made on the first call.
     */
    public View getView() {
        // createView runs only on the first call and later calls return the same view, so fields a
        // subclass sets in createView stay tied to this one view.
        if (view == null) {
            view = createView();
        }
        return view;
    }

    public void start() {
        // startAd runs before onAdShown(false), so a part's start work, such as loading and firing
        // trackers, happens before it reacts to being shown.
        startAd();
        onAdShown(false);
    }

    public void pause() {
        onAdPaused();
    }

    public void release() {
        // The timer stops first so that no tick reaches the presenter after its view is torn down.
        stopTimer();
        onViewDestroyed();
    }

    /**
     * Back on screen: the part is shown again.
     */
    public void resume(boolean fromCache) {
        onAdShown(fromCache);
    }

    /**
     * The handler of the permissions that this presenter's page asked the app for; null when it
     * asks for none.
     */
    public PermissionHandler getPermissionHandler() {
        return null;
    }

    /**
     * A click on the button of an HTML card; other parts have none.
     */
    public void onCardClick(View v) {
    }

    /**
     * Takes the result of a permission request, as the activity receives it.
     */
    public interface PermissionHandler {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    public AdConfig getAdConfig() {
        return adConfig;
    }

    public AdManager.RewardedAdListener getAdListener() {
        return AdManager.getInstance().getAdListener(adConfig.screenId);
    }

    public boolean isFeedbackEnabled() {
        return AdSettings.getInstance().getCollectFeedback() == 1;
    }

    /**
     * Requests each tracker's url, its macros filled for this ad.
     */
    public void fireTrackers(List<Tracker> trackerList) {
        if (trackerList == null) {
            return;
        }
        for (Tracker tracker : trackerList) {
            // Null trackers and null or blank urls are skipped. The url is trimmed before the
            // request, and every request carries the ad's tracking params.
            if (tracker != null && tracker.getUrl() != null && tracker.getUrl().trim().length() > 0) {
                new TrackerRequest(context.getApplicationContext(), tracker.getUrl().trim(), ad.getTrackingParams()).send();
            }
        }
    }

    /**
     * Fires the card's trackers of the event.
     */
    public void fireCardTrackers(AdCard card, VideoEvent event) {
        // A null card, or a card without a tracker map, fires nothing. An event with no list
        // passes null to fireTrackers, which then returns at once.
        Map<String, List<Tracker>> cardTrackers = card != null ? card.getTrackers() : null;
        if (cardTrackers != null) {
            fireTrackers(cardTrackers.get(event.getKey()));
        }
    }

    /**
     * A card's click: its click trackers, the url opened and the card's calendar event added.
     */
    public void clickCard(AdCard card, String url) {
        // Click trackers go out before the link opens, because opening starts another activity.
        fireCardTrackers(card, VideoEvent.VIDEO_EVENT_END_CARD_CLICK);
        if (StringUtils.isNotEmpty(url)) {
            openUrl(url);
        }
        if (card.getCalendarEvent() != null) {
            // Any failure while adding the event, even a Throwable, is only logged. The trackers
            // and the link already handled stand, and the click never crashes the ad.
            try {
                CalendarEvents.addCalendarEvent(context, card.getCalendarEvent());
            } catch (Throwable t) {
                Logger.error("Could not add the calendar event", t);
            }
        }
    }

    public void openUrl(String url) {
        new LinkOpener(context).open(url);
    }

    public void registerPlayer(MediaPlayer mediaPlayer) {
        this.player = mediaPlayer;
    }

    /**
     * Makes every tracker fire again on the next play.
     */
    public void resetTracking() {
        // Only the fired flag changes; every list and tracker stays in the map. A null map or a
        // null list is skipped.
        if (trackers == null) {
            return;
        }
        for (List<Tracker> list : trackers.values()) {
            if (list != null) {
                for (Tracker tracker : list) {
                    tracker.setFired(false);
                }
            }
        }
    }

    /**
     * Ticks the playback listener ticksPerSecond times a second until duration ms have passed.
     */
    public void startTimer(long duration, final int ticksPerSecond) {
        // Any running timer stops first, so at most one tick loop runs per presenter.
        stopTimer();
        // Only presenters that implement PlaybackListener get ticks, and a zero or negative
        // duration starts nothing.
        if (!(this instanceof PlaybackListener) || duration <= 0) {
            return;
        }
        final long end = SystemClock.uptimeMillis() + duration;
        // Example: ticksPerSecond 4 gives a 250 ms period. A value of 0 or less is raised to 1,
        // giving 1000 ms. Above 1000, the integer division gives 0 ms.
        final long period = 1000L / Math.max(1, ticksPerSecond);
        timerTick = new Runnable() {
            @Override
            public void run() {
                long now = SystemClock.uptimeMillis();
                ((PlaybackListener) BaseAdPresenter.this).onPlaybackTick(now);
                // The tick at or past end is still delivered, and then the loop stops. With
                // duration 1000 and period 250, ticks land at about 250, 500, 750 and 1000 ms.
                if (now < end) {
                    timerHandler.postDelayed(this, period);
                }
            }
        };
        // The first tick comes one period after the start, not at once.
        timerHandler.postDelayed(timerTick, period);
    }

    public void stopTimer() {
        if (timerTick != null) {
            // The runnable reposts itself as the same object, so removing timerTick cancels the
            // whole pending chain.
            timerHandler.removeCallbacks(timerTick);
            timerTick = null;
        }
    }

    public void updateProgress(Context context, int percent) {
        progress = percent;
    }

    // What a presenter does not react to is left as it is.

    @Override
    public void onAdShown(boolean fromCache) {
    }

    @Override
    public void onAdHidden() {
    }

    @Override
    public void onAdPaused() {
    }

    @Override
    public void onUserInteraction() {
    }

    @Override
    public void onViewClicked(View v) {
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onViewDestroyed() {
    }

    @Override
    public PresenterListener getPresenterListener() {
        return null;
    }
}
