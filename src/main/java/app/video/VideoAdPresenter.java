/*
 * Runs one video ad's playback screen and reports on it. initialize must run first: it stores the
 * callback, settles the skip time, checks whether the video is cached, loads the tracker map and
 * starts the orientation listener. createView must also run first, because it builds the adView
 * that almost every method here reads. startAd then prepares the views and starts playback. After
 * that, player callbacks (prepared, buffering, pause, resume, completion, error) drive the skip
 * and reward countdown, the progress bar and the tracker events. Every close passes through
 * endVideo and closeAd, which end the tracking session, release the action web views, delete the
 * video or grant a reward, and notify the callback. The static playbackLog is shared by all
 * instances and cleared by each constructor.
 */
package app.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.iab.omid.library.pokkt.adsession.FriendlyObstructionPurpose;
import com.tellalin.sdk.TellalinAdActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ad.model.Ad;
import ad.model.NativeAd;
import config.AdConfig;
import app.settings.AdAction;
import app.settings.AdSettings;
import events.AdEvent;
import events.AdEventTracker;
import format.AdFormat;
import listener.PlaybackListener;
import listener.VideoSessionListener;
import logging.Logger;
import manager.AdManager;
import network.AdNetworkInfo;
import player.PlayerHolder;
import player.VideoEventListener;
import tracking.UrlPinger;
import constants.AdType;
import constants.VideoEvent;
import types.VideoPlayerState;
import app.helper.AdAnalytics;
import app.helper.DeviceInfo;
import util.PlaybackReporter;
import app.helper.SdkUtils;
import app.helper.StringUtils;
import app.vast.Tracker;
import webview.ActionWebView;
import widget.AdView;
import widget.FeedbackLayout;
import widget.PlayButton;

public class VideoAdPresenter extends BaseAdPresenter implements PlaybackListener, VideoEventListener {

    /**
     * Assigned only in createView. Nearly every method dereferences it, so createView must have
     * run before playback or any UI update.
     */
    public AdView adView;
    // Comma-separated playback states recorded while the device is idle; each new presenter
    // starts it empty
    public static StringBuilder playbackLog = new StringBuilder();
    /**
     * Counts the quartile events already sent: 0 means none, 1 means first quartile sent, 2 means
     * midpoint sent, 3 means third quartile sent. finishPlayback sets it back to 0 for a replay.
     */
    public byte quartileStage = 0;
    /**
     * enableOrientationTracker sets this to the presenter itself, and onPrepared hands it to the
     * session listener. If the tracker was never enabled it stays null and nothing is handed over.
     */
    public VideoEventListener videoEventListener;
    /**
     * Enabled by enableOrientationTracker, which initialize calls. Disabled in releaseVideo.
     */
    public OrientationTracker orientationTracker;
    /**
     * Stored in onPrepared. While it is still null, onMuteChanged syncs the checkbox but fires no
     * mute trackers.
     */
    public MediaPlayer mediaPlayer;
    /**
     * When true, skipAd closes the ad as completed with no dialog. For the native format it also
     * stops onVideoReady from starting playback or hiding the buffer bar.
     */
    public boolean skipLocked;
    public boolean isRewarded;
    /**
     * Guards the one-time start work in onVideoReady. startAd fires the play-button-click trackers
     * only while this is still false.
     */
    public boolean videoReady;
    public boolean adCompleteSent;
    /**
     * Set by loadSkipSettings. It chooses between the local file and the remote URL in
     * startVideoPlayback, and decides whether the buffer bar is shown or hidden.
     */
    public boolean isCached;
    /**
     * Set by the pause action of the play button and cleared by its resume action. While it is
     * true, onVideoReady does not start playback.
     */
    public boolean isPausedByUser;
    /**
     * When true, addOverlay does nothing.
     */
    public boolean overlayShown;
    /**
     * Set to true by onPauseRequested just before it pauses the video.
     */
    public boolean pauseRequested;
    /**
     * pauseVideo treats VIDEO_PLAYER_PLAY here as playing, even when the video view reports that
     * it is not playing.
     */
    public VideoPlayerState playerState;
    /**
     * Read through getPlayMode, which returns it only once adView exists. The native-format
     * branches test it for 1 and 3.
     */
    public int playMode;
    public int pendingSeek;
    /**
     * When isEnded is true, onCompletion closes at once, with no completion tracking and no
     * reward. While resumeAllowed is false, resumeVideo does nothing; skipAd clears it for 360
     * video while the confirmation dialog shows.
     */
    public boolean isEnded = false, resumeAllowed = true;
    /**
     * Created anew each time skipAd shows the confirmation. While it is showing, resumeVideo does
     * nothing.
     */
    public Dialog skipDialog = null;
    /**
     * Set by initialize. closeAd, onVideoReady and onVideoFailed call it without a null check, so
     * initialize must run before any of them.
     */
    public AdCallback adCallback;

    /**
     * Starts with every flag false, the player state NONE and play mode 1.
     */
    public VideoAdPresenter(Context context, Ad ad, AdNetworkInfo networkInfo, AdConfig config) {
        super(context, ad, networkInfo, config);
        videoReady = false;
        isCached = false;
        skipLocked = false;
        adCompleteSent = false;
        isRewarded = false;
        isPausedByUser = false;
        overlayShown = false;
        pauseRequested = false;
        playerState = VideoPlayerState.VIDEO_PLAYER_NONE;
        playMode = 1;
        // The builder is static, so clearing it here also wipes any statuses an earlier presenter
        // recorded.
        playbackLog.setLength(0);
    }

    /**
     * Replaces every occurrence of the placeholder. Example: ("You can skip video in ## seconds",
     * "##", 3) gives "You can skip video in 3 seconds". Text without the placeholder comes back
     * unchanged.
     */
    public static String replacePlaceholder(String text, String placeholder, Object value) {
        return text.contains(placeholder) ? text.replace(placeholder, String.valueOf(value)) : text;
    }

    /**
     * Replays a native ad in place. It hides the replay image, restores the click-through,
     * branding and feedback controls, and resets the progress bar. Then finishPlayback marks the
     * ad as replayed before the video restarts, so no tracker fires a second time.
     */
    public void resetReplayViews() {
        setTagVisibility("tellalin_tag_replay_image_view", View.GONE);

        if (AdFormat.NATIVE != adConfig.adFormat && StringUtils.isNotEmpty(ad.getClickThroughUrl()))
            setTagVisibility("tellalin_tag_clickthrough_button", View.VISIBLE);

        // Branding shows only when isInHouseNetwork() is true and a branding URL is set.
        if (networkInfo.isInHouseNetwork() && StringUtils.isNotEmpty(AdSettings.getInstance().getBrandingUrl())) {
            setTagVisibility("tellalin_tag_branding_button", View.VISIBLE);
        } else {
            setTagVisibility("tellalin_tag_branding_button", View.GONE);
        }

        setTagVisibility("tellalin_tag_video_progress_bar", View.VISIBLE);
        // The replay starts from the beginning, so the bar restarts at zero before the first tick
        // arrives.
        adView.getScreenLayout().getTellalinVideoProgressBar().setProgress(0);

        adView.getScreenLayout().setBackgroundColor(Color.TRANSPARENT);
        if (this.isFeedbackEnabled() && AdFormat.NATIVE != adConfig.adFormat) {
            setTagVisibility("tellalin_tag_trigger_info_button", View.VISIBLE);
        } else {
            setTagVisibility("tellalin_tag_trigger_info_button", View.GONE);
        }

        // Only a streamed video shows the buffer bar again. onInfo, onBufferingUpdate or
        // resumeVideo hide it once data flows.
        if (!isCached) {
            setTagVisibility("tellalin_tag_buffer_progress_bar", View.VISIBLE);
        }
        // State 1 is the value set whenever playback runs or resumes; state 2 is set on pause.
        adView.getScreenLayout().getOSPlayButton().setState(1);
        // Must run before restart so the replayed flag is set and the quartile counter is zero
        // before any new progress tick arrives.
        finishPlayback();
        adView.getTellalinVideoView().restart();
    }

    /**
     * Advances at most one stage per call, and each stage returns after firing. Example with
     * duration 20000 ms: at position 5000 the threshold is 5000.0, so the first quartile fires and
     * the stage becomes 1. A later tick at 16000 fires the midpoint, and only the next tick fires
     * the third quartile.
     */
    public final void trackQuartileProgress(int position, int duration) {
        if (quartileStage == 0) {
            double threshold = duration * 0.25;
            // With a duration of 0 or less nothing fires. Without this check an unknown duration
            // would give a threshold of 0, and the event would fire at position 0.
            if (duration > 0 && position >= threshold) {
                Logger.debug("Sending first quartile current time " + position + " needed time " + (int) threshold);
                quartileStage++;
                fireVideoEvent(VideoEvent.VIDEO_EVENT_FIRSTQUARTILE);
                AdEventTracker.getInstance()
                        .trackEvent(ad, context, AdEvent.AD_EVT_FIRST_QUARTILE, position);
                return;
            }
        }

        if (quartileStage == 1) {
            double threshold = duration * 0.5;
            if (duration > 0 && position >= threshold) {
                Logger.debug("Sending mid point current time " + position + " needed time " + (int) threshold);
                quartileStage++;
                fireVideoEvent(VideoEvent.VIDEO_EVENT_MIDPOINT);
                AdEventTracker.getInstance().trackEvent(ad, context, AdEvent.AD_EVT_MID_POINT, position);
                return;
            }
        }

        if (quartileStage == 2) {
            double threshold = duration * 0.75;
            if (duration > 0 && position >= threshold) {
                Logger.debug("Sending third quartile current time " + position + " needed time " + (int) threshold);
                // There is no return here because this is the last stage. At stage 3 no branch
                // matches again.
                quartileStage++;
                fireVideoEvent(VideoEvent.VIDEO_EVENT_THIRDQUARTILE);
                AdEventTracker.getInstance().trackEvent(ad, context, AdEvent.AD_EVT_THIRD_QUARTILE, position);
            }
        }
    }

    @Override
    public void onPlaybackTick(long time) {
        if (adView.getTellalinVideoView().isPlaying()) {
            int position = getCurrentPosition();
            updateSkipUi(position, getDuration());
            if (videoAdState != null) {
                videoAdState.updatePosition(position);
            }
        }
    }

    /**
     * Routes text to a view chosen by tag; unknown tags are ignored. For the play-image and
     * progress-bar tags the text must be a whole number, or Integer.parseInt throws
     * NumberFormatException.
     */
    public final void setTagText(String tag, String text) {
        switch (tag) {
            case "tellalin_tag_os_play_image":
                int icon = Integer.parseInt(text);
                adView.getScreenLayout().getOSPlayButton().setState(icon);
                break;
            case "tellalin_tag_incent_text":
                adView.getScreenLayout().getTellalinIncentText().setText(text);
                break;
            case "tellalin_tag_skip_text":
                adView.getScreenLayout().getTellalinSkipText().setText(text);
                break;
            case "tellalin_tag_video_progress_bar":
                // The bar is made visible before its progress is set, so updates show again after
                // buffering has hidden it.
                adView.getScreenLayout().getTellalinVideoProgressBar().setVisibility(View.VISIBLE);
                adView.getScreenLayout().getTellalinVideoProgressBar().setProgress(Integer.parseInt(text));
                break;
            case "tellalin_tag_clickthrough_button":
                adView.getScreenLayout().getTellalinClickThroughView().setText(text);
                break;
        }
    }

    /**
     * Returns false only when ad is null, and it still notifies the callback in that case so the
     * host can close. Otherwise it tears down in this order: tracking session, timer, feedback,
     * action web views, then the video file or the time-based reward, the playback log, the close
     * trackers and finally the callback.
     */
    public boolean closeAd(boolean backPressed, boolean completed) {
        if (ad == null) {
            Logger.warn("this is weird");
            adCallback.onAdClosed(backPressed, completed);
            return false;
        }
        // Ends the tracking session before any view or file is released.
        AdEventTracker.getInstance().endSession(ad, 3);
        stopTimer();

        if (AdFormat.NATIVE != adConfig.adFormat)
            dismissFeedback();

        // Each action web view is removed from its parent, released and detached from its action.
        // A later close therefore finds no reference and releases nothing twice.
        if (null != ad && ad.getActions().size() > 0) {
            for (AdAction action : ad.getActions()) {
                if (action.getWebView() != null) {
                    removeFromParent(action.getWebView());
                    action.getWebView().release();
                    action.setWebView(null);
                }
            }
        }

        // When isInHouseNetwork() is false, the downloaded video is deleted unless shouldKeepVideo
        // says to keep it. A deletion failure is logged and does not stop the close.
        if (!networkInfo.isInHouseNetwork()) {
            try {
                if (!StringUtils.shouldKeepVideo(ad, networkInfo))
                    SdkUtils.deleteFile(ad.getVideoPath(context, networkInfo.getName()));
            } catch (Throwable t) {
                Logger.error("Close Failed Non Tellalin", t);
            }
        } else if (!ad.isGratified() && StringUtils.isNotEmpty(ad.getRewardMessage()) && ad.getRewardTime() > 0) {
            if (getCurrentPosition() / 1000 >= ad.getRewardTime()) {
                Logger.debug("Gratify user for watching only " + ad.getRewardTime());
                gratifyUser();
            } else {
                Logger.debug("Not Gratifying. User watched " + getCurrentPosition() + " seconds out of " + ad.getRewardTime());
            }
        }

        // Drops the trailing comma, so "0,1," is stored as "0,1".
        if (playbackLog.length() > 0) {
            String status = playbackLog.toString().substring(0, playbackLog.length() - 1);
            ad.setPlaybackStatus(status);
        }

        // The close trackers fire before the host is told. fireVideoEvent fills their placeholder
        // from the log as it stands, trailing comma included.
        if (AdFormat.NATIVE != adConfig.adFormat) {
            fireVideoEvent(VideoEvent.VIDEO_EVENT_CLOSE);
        }
        adCallback.onAdClosed(backPressed, completed);
        return true;
    }

    /**
     * Uses the same condition as resetReplayViews: visible only for the in-house network with a
     * branding URL set.
     */
    public void updateBrandingButton() {
        setTagVisibility("tellalin_tag_branding_button",
                (networkInfo.isInHouseNetwork() && StringUtils.isNotEmpty(AdSettings.getInstance().getBrandingUrl())) ? View.VISIBLE : View.GONE
        );
    }

    /**
     * Fires each progress tracker whose offset has been reached, compared as whole milliseconds,
     * and each only once. Example with offsets 5000 and 10000 at position 7000: the first is fired
     * and marked, and the second waits for a later tick. Replays and a missing tracker map fire
     * nothing.
     */
    public final void fireProgressEvents(int position) {
        if (ad.replayed)
            return;

        if (trackers == null) {
            return;
        }

        List<Tracker> progressVideoTrackers = trackers.get(VideoEvent.VIDEO_EVENT_PROGRESS.getKey());
        if (progressVideoTrackers == null || progressVideoTrackers.isEmpty()) {
            return;
        }

        // Due trackers are collected first and sent in one fireTrackers call at the end.
        List<Tracker> fireList = new ArrayList<>();
        for (int i = 0; i < progressVideoTrackers.size(); i++) {
            Tracker tracker = progressVideoTrackers.get(i);
            if (tracker == null) {
                continue;
            }

            if (tracker.getOffset() == null) {
                continue;
            }

            // -1000 marks a tracker without an offset
            if (tracker.getOffset().doubleValue() == Tracker.NO_OFFSET) {
                continue;
            }

            if (tracker.isFired()) {
                continue;
            }

            if (position >= tracker.getOffset().intValue()) {
                // Marks the element in the map's list as well as the local reference. Both name
                // the tracker at index i, so later ticks see it as fired.
                trackers.get(VideoEvent.VIDEO_EVENT_PROGRESS.getKey()).get(i).setFired(true);
                tracker.setFired(true);
                fireList.add(tracker);
            }
        }
        fireTrackers(fireList);
    }

    /**
     * A checked box means sound on: checked fires the unmute trackers, unchecked fires the mute
     * trackers. The clicked view must be a CheckBox, or the cast throws ClassCastException.
     */
    public void onMuteClicked(View view) {
        adView.getTellalinVideoView().setSoundOn(((CheckBox) view).isChecked());
        fireVideoEvent(((CheckBox) view).isChecked() ? VideoEvent.VIDEO_EVENT_UNMUTE : VideoEvent.VIDEO_EVENT_MUTE);
        AdEventTracker.getInstance().trackVolumeChange(ad, ((CheckBox) view).isChecked());
    }

    /**
     * Showing the feedback panel pauses playback. Hiding it resumes playback with showFeedBack
     * set, which selects the resume() path below Android 11.
     */
    public void onFeedbackToggled(boolean isVisible) {
        if (isVisible) {
            pauseVideo();
        } else {
            resumeVideo(true);
        }
    }

    /**
     * Looks up the trackers for the event's key and hands them to fireTrackers. It does nothing
     * for a replayed ad, a null map or an empty list. For CLOSE it first puts the playback log
     * into any URL that holds the [VIDEO_PLAYBACK_STATUS] placeholder.
     */
    @Override
    public void fireVideoEvent(VideoEvent event) {
        if (ad.replayed)
            return;

        if (trackers == null) {
            return;
        }

        List<Tracker> trackerList = trackers.get(event.getKey());
        if (trackerList == null || trackerList.isEmpty()) {
            return;
        }

        if (event == VideoEvent.VIDEO_EVENT_CLOSE) {
            for (int i = 0; i < trackerList.size(); i++) {
                Tracker tracker = trackerList.get(i);
                if (tracker != null && StringUtils.isNotEmpty(tracker.getUrl())) {
                    String url = tracker.getUrl().trim();
                    if (url.contains("[VIDEO_PLAYBACK_STATUS]")) {
                        // StringBuilder is a CharSequence, so the log's current text is used: a
                        // log of "0,1," replaces the placeholder with "0,1,". The stored URL is
                        // overwritten, so a later close finds no placeholder and keeps the first
                        // value.
                        tracker.setUrl(url.replace("[VIDEO_PLAYBACK_STATUS]", playbackLog));
                        trackerList.set(i, tracker);
                    }
                }
            }
        }
        fireTrackers(trackerList);
    }

    /**
     * When closeAd returns true, the trimmed playback log is written to the ad again. When it
     * returns false, because the ad is null, only the log line runs.
     */
    public void endVideo(boolean backPressed, boolean completed) {
        if (closeAd(backPressed, completed)) {
            if (playbackLog.length() > 0) {
                String status = playbackLog.toString().substring(0, playbackLog.length() - 1);
                ad.setPlaybackStatus(status);
            }
        }
        Logger.debug("Video Closed");
    }

    /**
     * Sends skip, mute, click-through and replay taps to onViewClicked, which branches on the
     * view's tag. Only the non-native format gets the feedback panel and its listener.
     */
    public void bindButtonListeners() {
        adView.getScreenLayout().getTellalinSkipButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Logger.debug("video skip requested! confirming...");
                onViewClicked(v);
            }
        });

        adView.getScreenLayout().getTellalinAudioStateButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onViewClicked(v);
            }
        });

        adView.getScreenLayout().getTellalinClickThroughView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A tap meant for the open feedback panel must not open the click URL.
                if (adView.getTellalinFeedbackLayout().isShowing()) {
                    return;
                }
                onViewClicked(v);
            }
        });

        adView.getScreenLayout().getImgViewReplay().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onViewClicked(v);
            }
        });

        if (AdFormat.NATIVE != adConfig.adFormat) {
            // The panel is attached to the player view before its listener is registered.
            adView.getTellalinFeedbackLayout().attach(adView.playerView, context, Gravity.LEFT);
            setupFeedbackListener();
        }
    }


    /**
     * The icon travels as a string because setTagText parses it back to an int.
     */
    public void setOsPlayIcon(int icon) {
        setTagText("tellalin_tag_os_play_image", Integer.toString(icon));

    }

    /**
     * Tells the session listener first, then resumes through the setVideoPlayerState path, because
     * showFeedBack is false.
     */
    @Override
    public void onAdShown(boolean fromCache) {
        VideoSessionListener p = PlayerHolder.sessionListener;
        if (p != null)
            p.onShow();
        resumeVideo(false);
    }

    /**
     * Does nothing for a null view, a view with no parent, or a parent that is not a ViewGroup.
     */
    public final void removeFromParent(View view) {
        if (view != null && view.getParent() != null && view.getParent() instanceof ViewGroup)
            ((ViewGroup) view.getParent()).removeView(view);
    }

    /**
     * Skips the status when it equals the entry just before the trailing comma, so repeats in a
     * row collapse. Example: with the log "0,", appending "0" compares substring(0, 1) = "0" and
     * stops; appending "1" gives "0,1,". Only that one character is compared, which fits the
     * single-character statuses "0" and "1" passed in.
     */
    public final void appendPlaybackStatus(String status) {
        if (playbackLog.length() > 0 && playbackLog.charAt(playbackLog.length() - 1) == ',' && status.equals(playbackLog.substring(playbackLog.length() - 2, playbackLog.length() - 1)))
            return;
        playbackLog.append(status).append(",");
    }

    /**
     * Returns without resuming while the feedback panel shows, the ad state is interrupted, the
     * skip dialog shows, or resume is disallowed.
     */
    public void resumeVideo(boolean showFeedBack) {
        if (adView.getTellalinFeedbackLayout() != null && adView.getTellalinFeedbackLayout().isShowing()) {
            return;
        }
        if (videoAdState != null && videoAdState.isInterrupted()) {
            return;
        }
        if (skipDialog != null && skipDialog.isShowing()) {
            return;
        }
        if (!isResumeAllowed()) {
            return;
        }
        // SDK 30 is Android 11. Below it, a resume that came from feedback calls resume(). Every
        // other case asks the view for the PLAY state.
        if (Build.VERSION.SDK_INT < 30 && showFeedBack)
            adView.getTellalinVideoView().resume();
        else
            adView.getTellalinVideoView().setVideoPlayerState(VideoPlayerState.VIDEO_PLAYER_PLAY);

        // The buffer bar is hidden here only if the view already reports that it is playing.
        // Otherwise the buffering callbacks hide it later.
        if (!isCached && adView.getTellalinVideoView().isPlaying()) {
            setTagVisibility("tellalin_tag_buffer_progress_bar", View.GONE);
        }
    }

    /**
     * Registered only when the screen layout has an overlay view. Exit restores resume for 360
     * video, hides the panel, shows the action views and resumes. Submit forwards the answers with
     * the position in milliseconds. A change of visibility pauses or resumes playback and hides or
     * shows the action views to match.
     */
    public void setupFeedbackListener() {
        if (adView.getScreenLayout().overlayView != null) {
            adView.getTellalinFeedbackLayout().setupFeedbackListener(new FeedbackLayout.FeedbackListener() {
                @Override
                public void onFeedbackExit() {
                    try {
                        // skipAd blocks resume for 360 video while the dialog is up, so leaving
                        // the panel must allow resume again.
                        if (ad.is360Video()) {
                            setResumeAllowed(true);
                        }
                        if (adView != null && adView.getTellalinFeedbackLayout() != null) {
                            adView.getTellalinFeedbackLayout().hideView(adView.getTellalinFeedbackLayout().feedbackView);
                        }
                        setTagVisibility("tellalin_tag_extra_actions", View.VISIBLE);
                        resumeVideo(true);
                    } catch (Throwable e) {
                        Logger.warn("Error in feedback exit");
                    }
                }

                @Override
                public void onFeedbackSubmitted(String response, String didVideoHelpReason, String foundAdHelpful) {
                    submitFeedback(response, didVideoHelpReason, foundAdHelpful, getCurrentPosition());
                }

                @Override
                public void onFeedbackVisibilityChanged(boolean isVisible) {
                    try {
                        // Once the feedback manager reports a submission, visibility changes no
                        // longer pause or resume playback.
                        if (adView.getTellalinFeedbackLayout().feedbackManager.submitted)
                            return;
                        if (isVisible) {
                            setTagVisibility("tellalin_tag_extra_actions", View.GONE);
                            pauseVideo();
                        } else {
                            setTagVisibility("tellalin_tag_extra_actions", View.VISIBLE);
                            resumeVideo(true);
                        }
                    } catch (Throwable t) {
                        Logger.warn("Error in feedback");
                    }
                }
            });

        }
    }

    /**
     * While false, resumeVideo does nothing until this is set back to true.
     */
    public void setResumeAllowed(boolean isAllowed) {
        this.resumeAllowed = isAllowed;
    }


    /**
     * Builds a new view on each call and replaces adView, so any listeners bound to the old view
     * stay with it.
     */
    @Override
    public View createView() {
        adView = new AdView(context);
        return adView;
    }


    /**
     * Sets the first visibility of each control before playback starts: the buffer bar from the
     * cache state, the feedback trigger, the play image and the click-through label. A native ad
     * in play mode 3 leaves every control as it is.
     */
    public void updateViewsForPlayback() {


        if (AdFormat.NATIVE == adConfig.adFormat && getPlayMode() == 3) {
            return;
        }

        if (!isCached) {
            setTagVisibility("tellalin_tag_buffer_progress_bar", View.VISIBLE);
        } else {
            setTagVisibility("tellalin_tag_buffer_progress_bar", View.GONE);
        }

        if (this.isFeedbackEnabled() && AdFormat.NATIVE != adConfig.adFormat) {
            setTagVisibility("tellalin_tag_trigger_info_button", View.VISIBLE);
        } else {
            setTagVisibility("tellalin_tag_trigger_info_button", View.GONE);
        }

        // The play image is shown only when the host is the ad activity and both of its flags
        // allow it. In every other case its visibility is left unchanged.
        if (context instanceof TellalinAdActivity) {
            TellalinAdActivity activity = (TellalinAdActivity) context;
            if (activity.playButtonEnabled && activity.playButtonAllowed) {
                setTagVisibility("tellalin_tag_os_play_image", View.VISIBLE);
            }
        }

        // The label comes from getLearnMoreText, so the localized text replaces the view's
        // default.
        if (StringUtils.isNotEmpty(ad.getClickThroughUrl())) {
            adView.getScreenLayout().getTellalinClickThroughView().setText(getLearnMoreText());
            setTagVisibility("tellalin_tag_clickthrough_button", View.VISIBLE);
        } else {
            setTagVisibility("tellalin_tag_clickthrough_button", View.GONE);
        }

    }

    @Override
    public void onAdHidden() {

    }

    /**
     * Pauses first, then records the interaction and fires the view-click trackers.
     */
    @Override
    public void onUserInteraction() {
        pauseVideo();
        AdEventTracker.getInstance().trackPlayerEvent(ad, "adUserInteraction");
        fireVideoEvent(VideoEvent.VIDEO_EVENT_VIEW_CLICK);
    }

    /**
     * Binds the buttons, then maps the play button's actions: 1 pauses and shows state 2, 2
     * resumes and shows state 1, 3 resets for a replay. Any other action is ignored. Nothing
     * happens while the feedback panel is open.
     */
    public void bindPlaybackControl() {
        bindButtonListeners();
        adView.getScreenLayout().getOSPlayButton().setPlaybackControl(new PlayButton.PlaybackControlListener() {

            @Override
            public void onAction(int action) {
                if (adView.getTellalinFeedbackLayout().isShowing())
                    return;
                switch (action) {
                    case 1:
                        pauseVideo();
                        isPausedByUser = true;
                        adView.getScreenLayout().getOSPlayButton().setState(2);
                        break;
                    case 2:
                        isPausedByUser = false;
                        // Resumes the view directly, so resumeVideo's checks for the skip dialog,
                        // the interrupted state and the resume flag are not applied.
                        adView.getTellalinVideoView().resume();
                        adView.getScreenLayout().getOSPlayButton().setState(1);

                        // In play mode 3 this dispatch restarts the video after the resume. In
                        // other modes the play-image case does nothing.
                        onViewClicked(adView.getScreenLayout().getOSPlayButton());
                        break;
                    case 3:
                        resetReplayViews();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Forwards display rotation changes to the session listener.
     */
    public class OrientationTracker extends OrientationEventListener {
        /**
         * Starts at -1, so the first real rotation always differs from it and is passed on.
         */
        public int lastRotation = -1;

        public OrientationTracker(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // The listener reports ORIENTATION_UNKNOWN when the device lies near flat; there is no
            // angle to act on then.
            if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN)
                return;

            // Reads the display rotation rather than the sensor angle. The many sensor events that
            // map to the same rotation are then dropped by the comparison below.
            WindowManager manager = (WindowManager) VideoAdPresenter.this.context.getSystemService(Context.WINDOW_SERVICE);
            int rotation = manager.getDefaultDisplay().getRotation();

            if (rotation != lastRotation) {
                lastRotation = rotation;

                VideoSessionListener p = PlayerHolder.sessionListener;
                if (p != null) {
                    p.onRotationChanged(rotation);
                }
            }
        }
    }

    /**
     * This method is used to enable OrientationTracker
     */
    public final void enableOrientationTracker() {
        // The presenter becomes the listener that onPrepared hands to the session listener. This
        // only takes effect if it runs before the player is prepared, as it does when called from
        // initialize.
        videoEventListener = this;
        // A new tracker is created on every call, and releaseVideo disables whichever one this
        // field holds.
        orientationTracker = new OrientationTracker(context);
        orientationTracker.enable();
    }

    @Override
    public void onViewDestroyed() {


    }

    @Override
    public AdPresenter.PresenterListener getPresenterListener() {
        return null;
    }

    public final void addActionViews() {
        // Builds the action web views, at most once per populated action container.
        buildActionViews();
    }

    /**
     * Chooses how a skip ends the ad. Locked: close as completed. Not incentivised: fire skip and
     * close at once. Incentivised: a replay closes as completed; a positive skip time either asks
     * for confirmation or closes as skipped; otherwise only a log line is written.
     */
    public void skipAd() {
        if (isSkipLocked()) {
            ad.closed = true;
            endVideo(false, true);
        } else {
            if (getAdConfig().incent) {
                if (ad.replayed) {
                    ad.closed = true;
                    endVideo(false, true);
                } else if (canSkip()) {
                    if (needsSkipConfirm()) {
                        // A normal video is paused here. A 360 video keeps playing, but resume is
                        // blocked below while the dialog shows.
                        if (!ad.is360Video()) {
                            pauseVideo();
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        // Each text is looked up in the settings, then in the defaults, then falls
                        // back to a built-in English string. An empty value counts as missing.
                        String skipMessage = AdSettings.getInstance().getSkipConfirmMessage();
                        if (!StringUtils.isNotEmpty(skipMessage)) {
                            skipMessage = defaults.getSkipConfirmMessage();
                            if (!StringUtils.isNotEmpty(skipMessage)) {
                                skipMessage = "Skipping this ad will earn you NO rewards. Are you sure?";
                            }
                        }
                        builder.setMessage(skipMessage);

                        String yes = AdSettings.getInstance().getSkipConfirmYesLabel();
                        if (!StringUtils.isNotEmpty(yes)) {
                            yes = defaults.getSkipConfirmYes();
                            if (!StringUtils.isNotEmpty(yes)) {
                                yes = "Yes";
                            }
                        }
                        String no = AdSettings.getInstance().getSkipConfirmNoLabel();
                        if (!StringUtils.isNotEmpty(no)) {
                            no = defaults.getSkipConfirmNo();
                            if (!StringUtils.isNotEmpty(no)) {
                                no = "No";
                            }
                        }

                        builder.setPositiveButton(yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Logger.debug("video skip confirmed!");
                                fireVideoEvent(VideoEvent.VIDEO_EVENT_SKIP);
                                AdEventTracker.getInstance().trackEvent(ad, context, AdEvent.AD_EVT_SKIPPED, getCurrentPosition());
                                // Dismissing also runs the dismiss listener below, so rejectSkip
                                // runs before the ad is closed here.
                                skipDialog.dismiss();
                                ad.closed = true;
                                endVideo(false, false);
                            }
                        });

                        builder.setNegativeButton(no, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                rejectSkip(dialog);
                            }
                        });

                        // The back key cancels the dialog. Outside taps do not, because
                        // setCanceledOnTouchOutside is false below.
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                rejectSkip(dialog);
                            }
                        });

                        // Covers every way the dialog can go away, including dismiss calls made in
                        // code.
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                rejectSkip(dialog);
                            }
                        });

                        // The dialog is stored so resumeVideo can see that it is showing and
                        // rejectSkip can dismiss it.
                        skipDialog = builder.create();
                        skipDialog.setCanceledOnTouchOutside(false);
                        if (ad.is360Video())
                            setResumeAllowed(false);
                        else
                            pauseVideo();
                        skipDialog.show();
                    } else {
                        fireVideoEvent(VideoEvent.VIDEO_EVENT_SKIP);
                        AdEventTracker.getInstance().trackEvent(ad, context, AdEvent.AD_EVT_SKIPPED, getCurrentPosition());
                        // The no-confirmation path closes without setting ad.closed, unlike the
                        // other skip paths.
                        endVideo(false, false);
                    }
                } else {
                    Logger.debug("Ad cannot be skipped");
                }

            } else {
                // Non-incentivised ads skip at once, with no skip-time or confirmation check.
                ad.closed = true;
                fireVideoEvent(VideoEvent.VIDEO_EVENT_SKIP);
                AdEventTracker.getInstance().trackEvent(ad, context, AdEvent.AD_EVT_SKIPPED, getCurrentPosition());
                endVideo(false, false);
            }
        }
    }

    /**
     * Cancels the dialog it was given, dismisses the stored one, and lets a 360 video resume
     * again. It does not itself restart a paused normal video.
     */
    public final void rejectSkip(DialogInterface dialog) {
        dialog.cancel();
        if (null != skipDialog) {
            skipDialog.dismiss();
        }
        Logger.debug("video skip rejected! resuming video...");
        if (ad.is360Video())
            setResumeAllowed(true);
    }

    /**
     * True only for a positive skip time. loadSkipSettings turns -1 into 0, so a disabled skip
     * reads false here.
     */
    public boolean canSkip() {
        return null != ad && ad.getSkipTime() > 0;
    }


    /**
     * Errors are logged and not thrown, so closeAd carries on to the rest of its teardown.
     */
    public void dismissFeedback() {
        try {
            if (adView.getTellalinFeedbackLayout() != null) {
                adView.getTellalinFeedbackLayout().dismiss(context);
            }
        } catch (Throwable throwable) {
            Logger.printStackTrace(throwable);
        }
    }

    /**
     * Mode -1 hides the button and 1 shows it. Mode 0 shows it for native ads and follows the
     * defaults otherwise. Any other mode leaves it unchanged.
     */
    public final void updateMuteButton() {
        int muteMode = AdSettings.getInstance().getMuteButtonMode();
        switch (muteMode) {
            case -1: {
                setTagVisibility("tellalin_tag_mute_button", View.GONE);
                break;
            }
            case 1: {
                setTagVisibility("tellalin_tag_mute_button", View.VISIBLE);
                break;
            }
            case 0: {
                if (AdFormat.NATIVE == adConfig.adFormat) {
                    setTagVisibility("tellalin_tag_mute_button", View.VISIBLE);
                    break;
                }
                setTagVisibility("tellalin_tag_mute_button", defaults.isMuteButtonEnabled() ? View.VISIBLE : View.GONE);
                break;
            }
        }
    }

    public int getCurrentPosition() {
        // Returns milliseconds from the video view. Callers divide by 1000 to get whole seconds.
        return adView.getTellalinVideoView().getCurrentPosition();
    }

    /**
     * A stream plays from the ad's URL; a cached ad plays from its local file. A missing file
     * fires the file-error trackers and closes the ad without completion before the view gets any
     * URI.
     */
    public void startVideoPlayback() {
        Uri uri;
        if (!isCached) {
            uri = Uri.parse(ad.getVideoUrl());
        } else {
            String videoUrl = ad.getVideoPath(context.getApplicationContext(), networkInfo.getName());
            Logger.debug("videoUrl: " + videoUrl);
            File file = new File(videoUrl);
            if (!file.exists()) {
                Logger.debug("Video File does not exist");
                fireVideoEvent(VideoEvent.VIDEO_EVENT_FILE_ERROR);
                endVideo(false, false);
                return;
            }
            uri = Uri.fromFile(file);
        }
        adView.getTellalinVideoView().setVideoURI(uri);
        adView.getTellalinVideoView().start();
        // Records playing with the position read just after start() is called.
        AdEventTracker.getInstance().trackEvent(ad, context, AdEvent.AD_EVT_PLAYING, getCurrentPosition());
    }

    public final String getRewardText() {
        // The ad's own message counts only when its reward time is positive. It is followed by the
        // settings, the defaults, then a built-in string whose ## updateSkipUi fills with seconds.
        String rewardMessage = (ad.getRewardTime() > 0) ? ad.getRewardMessage() : "";
        rewardMessage = StringUtils.isNotEmpty(rewardMessage) ? rewardMessage : AdSettings.getInstance().getRewardMessage();
        rewardMessage = StringUtils.isNotEmpty(rewardMessage) ? rewardMessage : defaults.getRewardText();
        return StringUtils.isNotEmpty(rewardMessage) ? rewardMessage : "## seconds for your reward !";
    }

    /**
     * Records playing and starts the timer for the remaining milliseconds. Example: duration 30000
     * and position 12000 give 18000. It also shows the mute button for modes 0 and 1, and puts a
     * native play button into state 1.
     */
    public final void onVideoPlaying() {
        int currentPosition = getCurrentPosition();
        AdEventTracker.getInstance().trackEvent(ad, context, AdEvent.AD_EVT_PLAYING, currentPosition);
        startTimer(getDuration() - currentPosition, 3);

        // Unlike updateMuteButton, mode 0 shows the button here for every format.
        int mute = AdSettings.getInstance().getMuteButtonMode();
        switch (mute) {
            case 1:
            case 0:
                setTagVisibility("tellalin_tag_mute_button", View.VISIBLE);
                break;
            case -1:
                setTagVisibility("tellalin_tag_mute_button", View.GONE);
                break;
        }
        if (AdFormat.NATIVE == adConfig.adFormat)
            setTagVisibility("tellalin_tag_os_play_image", View.VISIBLE);

        if (AdFormat.NATIVE == adConfig.adFormat)
            adView.getScreenLayout().getOSPlayButton().setState(1);

        // After any resume, the mute checkbox decides whether sound is on.
        adView.getTellalinVideoView().setSoundOn(adView.getScreenLayout().getTellalinAudioStateButton().isChecked());
    }

    public boolean isResumeAllowed() {
        return resumeAllowed;
    }

    /**
     * Does nothing without an ad or a video view. Otherwise it sets the flag and pauses.
     */
    public void onPauseRequested() {
        if (ad == null)
            return;

        if (adView != null && adView.getTellalinVideoView() != null) {
            pauseRequested = true;
            pauseVideo();
        }
    }

    @Override
    public void onAdPaused() {
        // The session listener hears about the pause before playback is paused.
        VideoSessionListener p = PlayerHolder.sessionListener;
        if (p != null)
            p.onPause();
        onPauseRequested();
    }

    @Override
    public void onVideoPaused() {
        // Records the pause at the current position and stops the timer so the countdown freezes.
        // A native ad's play button switches to state 2.
        AdEventTracker.getInstance().trackEvent(ad, context, AdEvent.AD_EVT_PAUSED, getCurrentPosition());
        if (AdFormat.NATIVE == adConfig.adFormat)
            adView.getScreenLayout().getOSPlayButton().setState(2);
        stopTimer();
    }

    /**
     * Buffering start shows the spinner and stops the timer. Buffering end hides the spinner,
     * shows the progress bar and restarts the timer with the remaining time, except for a native
     * ad outside play mode 1. Other info codes are ignored.
     */
    @Override
    public void onInfo(int what) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            Logger.debug("Buffering Started");
            AdEventTracker.getInstance().trackPlayerEvent(ad, "bufferStart");
            setTagVisibility("tellalin_tag_buffer_progress_bar", View.VISIBLE);
            stopTimer();
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            Logger.debug("Buffering End");
            AdEventTracker.getInstance().trackPlayerEvent(ad, "bufferFinish");
            setTagVisibility("tellalin_tag_buffer_progress_bar", View.GONE);
            setTagVisibility("tellalin_tag_video_progress_bar", View.VISIBLE);
            if (AdFormat.NATIVE != adConfig.adFormat || getPlayMode() == 1) {
                startTimer(getRemainingTime(), 3);
            }
        }
    }

    /**
     * Stores the player and opens the tracking session with the video's duration. It then sizes
     * the view to the video's aspect ratio and runs onVideoReady. Last, it sets the progress bar's
     * maximum to the duration, so progress given in milliseconds fills the bar in proportion.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
        AdEventTracker.getInstance().startSession(ad, context, adView, mediaPlayer.getDuration());
        // Example: a 1920 by 1080 video gives a ratio of about 1.78.
        adView.resize((float) mediaPlayer.getVideoWidth() / (float) mediaPlayer.getVideoHeight(), false);
        if (videoEventListener != null) {
            VideoSessionListener p = PlayerHolder.sessionListener;
            if (p != null)
                p.setVideoEventListener(videoEventListener);
        }

        onVideoReady();
        adView.getScreenLayout().getTellalinVideoProgressBar().setMax(getDuration());
        // Registration comes last, after the duration has been read and the ready work is done.
        registerPlayer(mediaPlayer);
    }

    @Override
    public void onViewClicked(View v) {
        // The tag must be a String, or the cast throws ClassCastException. A null tag throws
        // NullPointerException in the switch.
        switch ((String) v.getTag()) {
            case "tellalin_tag_skip_button":
                skipAd();
                break;
            case "tellalin_tag_mute_button":
                onMuteClicked(v);
                break;
            case "tellalin_tag_clickthrough_button":
                try {

                    final String clickUrl = ad.getClickThroughUrl();
                    if (StringUtils.isNotEmpty(clickUrl)) {

                        // The host is told of the click before any URL check, so it hears of the
                        // click even when the native check below returns early.
                        AdManager.getInstance().getAdNotifier().notifyAdClicked(getAdConfig(), getAdListener());
                        Logger.debug("url found, opening it...");
                        // For a native ad in play mode 1 below Android 11, the code first checks
                        // that some app can open the URL. If none can and there is no fallback
                        // URL, it returns without opening the URL or firing the custom-click
                        // trackers.
                        if (AdFormat.NATIVE == adConfig.adFormat && getPlayMode() == 1) {
                            AdEventTracker.getInstance().trackPlayerEvent(ad, "adUserInteraction");
                            if (android.os.Build.VERSION.SDK_INT < 30) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(clickUrl));
                                    if (context.getPackageManager().resolveActivity(intent, 0) == null) {
                                        Logger.info("No Activity Found to haandle URL " + clickUrl);
                                        // Only the presence of the fallback URL is checked here.
                                        // The click URL itself is what gets opened.
                                        String fallBackURI = ((NativeAd) ad).fallbackUrl;
                                        Logger.info("Can Try fallback URL " + fallBackURI);
                                        if (!StringUtils.isNotEmpty(fallBackURI))
                                            return;
                                    }
                                    setOsPlayIcon(2);
                                } catch (Throwable t) {
                                    Logger.info("Could not handle click URL " + clickUrl);
                                    return;
                                }
                            } else {
                                setOsPlayIcon(2);
                            }
                        }
                        // A native ad in play mode 3 returns here, before the URL opens and before
                        // the custom-click trackers fire.
                        if (AdFormat.NATIVE == adConfig.adFormat && getPlayMode() == 3)
                            return;
                        openUrl(clickUrl);
                    }

                    // Fires even when the click URL is empty and nothing was opened.
                    fireVideoEvent(VideoEvent.VIDEO_EVENT_CUSTOM_CLICK);

                } catch (Throwable e) {
                    Logger.error("Failed to open video click url", e);
                }
                break;
            case "tellalin_tag_os_play_image":
                // Tapping the play image restarts the video only in play mode 3.
                if (getPlayMode() == 3) {
                    adView.getTellalinVideoView().restart();
                }
                break;
            case "tellalin_tag_replay_img_view":
                // A native ad replays in place. Other formats launch the ad activity again.
                if (AdFormat.NATIVE == adConfig.adFormat) {
                    resetReplayViews();
                } else {
                    launchAdActivity();
                }
                break;
        }
    }

    @Override
    public void onVideoError(String text) {
        // The player is suspended and the countdown stopped before the shared failure handling
        // runs.
        adView.getTellalinVideoView().suspend();
        stopTimer();
        onVideoFailed();
    }

    @Override
    public void onMuteChanged(boolean soundOn) {
        // The checkbox always follows the player. The trackers fire only once onPrepared has
        // stored the player.
        adView.getScreenLayout().getTellalinAudioStateButton().setChecked(soundOn);
        if (mediaPlayer == null)
            return;
        fireVideoEvent(!soundOn ? VideoEvent.VIDEO_EVENT_MUTE : VideoEvent.VIDEO_EVENT_UNMUTE);
        AdEventTracker.getInstance().trackVolumeChange(ad, soundOn);
    }


    /**
     * Falls back from the settings to the localized texts, then to "Learn More". If an exception
     * is thrown, the value reached so far is returned.
     */
    public final String getLearnMoreText() {

        String result = "Learn More";
        try {
            result = AdSettings.getInstance().getLearnMoreText();
            if (!StringUtils.isNotEmpty(result)) {
                result = AdManager.getInstance().getLocalizedTexts().getLearnMoreText();
            }

            if (!StringUtils.isNotEmpty(result)) {
                result = "Learn More";
            }
        } catch (Throwable t) {
            Logger.printStackTrace(t);
        }
        return result;
    }

    /**
     * Fires the complete trackers. A non-native ad in video replay mode shows the replay image and
     * a skip button, and hides the other controls; any other non-native ad closes as completed. A
     * native ad always closes as completed.
     */
    public void onVideoCompleted() {
        fireVideoEvent(VideoEvent.VIDEO_EVENT_COMPLETE);
        if (AdFormat.NATIVE != adConfig.adFormat) {
            if (ad.getReplayMode() == Ad.ReplayMode.REPLAY_MODE_VIDEO) {
                setTagVisibility("tellalin_tag_replay_image_view", View.VISIBLE);
                // The skip button stays visible on the replay screen so the user can leave.
                setTagVisibility("tellalin_tag_skip_button", View.VISIBLE);
                if (ad.is360Video())
                    adView.getScreenLayout().getImgIcon360().setVisibility(View.GONE);
                setTagVisibility("tellalin_tag_mute_button", View.GONE);
                setTagVisibility("tellalin_tag_trigger_info_button", View.GONE);
                setTagVisibility("tellalin_tag_skip_text", View.GONE);
                setTagVisibility("tellalin_tag_clickthrough_button", View.GONE);
                setTagVisibility("tellalin_tag_incent_text", View.GONE);
                setTagVisibility("tellalin_tag_extra_actions", View.GONE);
                setTagVisibility("tellalin_tag_video_progress_bar", View.GONE);

            } else {
                endVideo(false, true);
            }
        }
        if (AdFormat.NATIVE == adConfig.adFormat) {
            endVideo(false, true);
        }
    }

    @Override
    public void onBufferingUpdate(int percent) {
        if (percent < 100) {
            Logger.debug("Buffering Started");
            AdEventTracker.getInstance().trackPlayerEvent(ad, "bufferStart");
            setTagVisibility("tellalin_tag_buffer_progress_bar", View.VISIBLE);
            stopTimer();
        } else if (percent == 100) {
            Logger.debug("Buffering End");
            AdEventTracker.getInstance().trackPlayerEvent(ad, "bufferFinish");
            setTagVisibility("tellalin_tag_buffer_progress_bar", View.GONE);
            setTagVisibility("tellalin_tag_video_progress_bar", View.VISIBLE);
            if (AdFormat.NATIVE != adConfig.adFormat || getPlayMode() == 1) {
                startTimer(getRemainingTime(), 3);
            }
        }
    }

    /**
     * Returns 0 until the view exists, so no play-mode branch matches before createView.
     */
    public int getPlayMode() {
        return this.adView != null ? this.playMode : 0;
    }

    /**
     * Stores the result in the inherited remainingTime field as well as returning it. Example:
     * 30000 - 12000 = 18000 ms.
     */
    public long getRemainingTime() {
        remainingTime = getDuration() - getCurrentPosition();
        return remainingTime;
    }

    /**
     * The first call fires the start trackers, pings the impression URLs, notifies onAdStarted,
     * sets the starting audio and sets up the mute button and play image. Every call then starts
     * playback unless the user paused it, hides the buffer bar of a streamed video, and sets
     * videoReady.
     */
    public void onVideoReady() {
        if (!videoReady) {
            fireVideoEvent(VideoEvent.VIDEO_EVENT_IMPRESSION);
            fireVideoEvent(VideoEvent.VIDEO_EVENT_START);
            fireVideoEvent(VideoEvent.VIDEO_EVENT_LOADED);
            fireVideoEvent(VideoEvent.VIDEO_EVENT_CREATIVE_VIEW);
            fireVideoEvent(VideoEvent.VIDEO_EVENT_PUBLISHER_VIEWABLE_IMPRESSION);
            fireVideoEvent(VideoEvent.VIDEO_EVENT_VENDOR_VIEWABLE_IMPRESSION);

            // A replay skips the impression pings and onAdStarted, so the host sees only one
            // start. The trackers above already do nothing on a replay.
            if (!ad.replayed) {
                if (ad.getImpressionUrls() != null) {
                    new UrlPinger(context.getApplicationContext(), ad.getImpressionUrls()).send();
                }
                adCallback.onAdStarted();
                AdEventTracker.getInstance().trackEvent(ad, context, AdEvent.AD_EVT_START, getCurrentPosition());
            }

            // Non-native audio follows the defaults. Native audio is the inverse of the spec's
            // muted flag.
            if (AdFormat.NATIVE != adConfig.adFormat) {
                adView.getScreenLayout().getTellalinAudioStateButton().setChecked(defaults.isAudioEnabled());
                adView.getTellalinVideoView().setSoundOn(defaults.isAudioEnabled());
            } else {
                adView.getScreenLayout().getTellalinAudioStateButton().setChecked(!adConfig.nativeSpec.isMuted());
                adView.getTellalinVideoView().setSoundOn(!adConfig.nativeSpec.isMuted());
            }

            updateMuteButton();

            if (AdFormat.NATIVE == adConfig.adFormat) {
                setTagVisibility("tellalin_tag_os_play_image", View.VISIBLE);
            } else {
                setTagVisibility("tellalin_tag_os_play_image", View.GONE);
            }
        }

        // A user pause holds across readiness. A native ad shows its play image so the user can
        // resume.
        if (!isPausedByUser) {
            if (!(AdFormat.NATIVE == adConfig.adFormat && skipLocked)) {
                this.onVideoPlaying();
            }
        } else if (AdFormat.NATIVE == adConfig.adFormat) {
            setTagVisibility("tellalin_tag_os_play_image", View.VISIBLE);
        }

        if (!isCached) {
            Logger.debug("Prepared. Hide Buffering Dialog.");
            if (!(AdFormat.NATIVE == adConfig.adFormat && skipLocked)) {
                setTagVisibility("tellalin_tag_buffer_progress_bar", View.GONE);
                setTagVisibility("tellalin_tag_video_progress_bar", View.VISIBLE);
            }
        }
        videoReady = true;
    }


    /**
     * Falls back from the settings to the defaults, then to a built-in string whose ## becomes the
     * seconds left.
     */
    public final String getSkipMessage() {
        String message = AdSettings.getInstance().getSkipMessage();
        message = StringUtils.isNotEmpty(message) ? message : defaults.getSkipText();
        return StringUtils.isNotEmpty(message) ? message : "You can skip video in ## seconds";
    }

    @Override
    public void onRecordingStopped() {
        // Native ads ignore idle-recording changes.
        if (AdFormat.NATIVE == adConfig.adFormat)
            return;

        // The idle text is set in every mode, but only mode "2" shows it.
        adView.getScreenLayout().getTellalinIdleText().setText(AdSettings.getInstance().getIdleText());

        if (adView.getTellalinVideoView().isPlaying()) {
            // Acts only while playing. Mode "0" just logs, "1" records "0" in the log, and "2"
            // also shows the idle text and pauses. Other modes do nothing.
            if ("0".equals(ad.getIdleMode())) {
                Logger.debug("Stopped PlayBack No Recording No Action");
            } else if ("1".equals(ad.getIdleMode())) {
                Logger.debug("Stopped PlayBack Only Recording");
                appendPlaybackStatus("0");
            } else if ("2".equals(ad.getIdleMode())) {
                Logger.debug("Stopped PlayBack Recording and Taking Action");
                appendPlaybackStatus("0");
                setTagVisibility("tellalin_tag_device_idle", View.VISIBLE);
                pauseVideo();
            }
        }
    }

    public void loadSkipSettings() {
        // -1 becomes 0, so canSkip reads false. 0 takes the default skip time when skipping is
        // enabled and the default is positive; a positive value is kept. Example: skip time 0 with
        // an enabled default of 5 becomes 5.
        if (ad.getSkipTime() != -1) {
            if (ad.getSkipTime() == 0) {
                if (defaults.isSkipEnabled() && defaults.getDefaultSkipTime() > 0) {
                    ad.setSkipTime(defaults.getDefaultSkipTime());
                    Logger.debug("video skip time is set to default skip time: " + ad.getSkipTime());
                } else {
                    Logger.debug("Skip is disabled");
                }
            } else {
                Logger.debug("video skip time is set to skip time: " + ad.getSkipTime());
            }
        } else {
            ad.setSkipTime(0);
            Logger.debug("Skip is disabled");
        }

        try {
            // The check uses the trimmed URL. Any exception, including one from a null URL, is
            // logged, and isCached keeps its earlier value.
            isCached = SdkUtils.isVideoCached(context.getApplicationContext(), ad.getVideoUrl().trim(), networkInfo.getName(),
                    SdkUtils.getCacheDir());
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

        // Every tracker lookup in this class reads this map, so it must be loaded before playback
        // events arrive.
        trackers = ad.getTrackers();
    }

    public int getDuration() {
        // Milliseconds. onVideoResumed treats -1 as a duration that is not yet known.
        return adView.getTellalinVideoView().getDuration();
    }

    @Override
    public void onVideoResumed() {
        // Restarts the play bookkeeping only once the duration is known. On any exception it asks
        // the host activity to show the end card, which assumes the context is the ad activity.
        try {
            if (getDuration() != -1) {
                Logger.debug("onVideoResume");
                this.onVideoPlaying();

                if (!isCached) {
                    setTagVisibility("tellalin_tag_buffer_progress_bar", View.GONE);
                }
                if (AdFormat.NATIVE == adConfig.adFormat)
                    adView.getScreenLayout().getOSPlayButton().setState(1);
            }
        } catch (Throwable throwable) {
            Logger.printStackTrace(throwable);
            TellalinAdActivity activity = ((TellalinAdActivity) context);
            activity.showAdType(AdType.AD_TYPE_END_CARD, false, false);
        }
    }

    /**
     * Runs only once per ad. An incentivised ad that has a gratification tracker fires it and
     * tells the host the reward amount; other ads only log. Either way the ad is then marked
     * gratified, so later calls only write warnings.
     */
    public void gratifyUser() {
        Logger.info("gratifying the user...");
        try {
            if (null != ad && !ad.isGratified())
            {
                Logger.info("video playback completed but not yet gratified! checking if incentivised...");
                String status = "video is not incentivised!";
                if (getAdConfig().incent) {
                    Logger.info("video is incentivised!");
                    if (StringUtils.hasTracker(VideoEvent.VIDEO_EVENT_GRATIFICATION, ad)) {

                        // Fire VIDEO_EVENT_GRATIFICATION event trackers
                        fireVideoEvent(VideoEvent.VIDEO_EVENT_GRATIFICATION);

                        Logger.info("finally, video vc is " + ad.getVc() + "! notify user...");
                        AdManager.getInstance().getAdNotifier().notifyAdGratified(adConfig, networkInfo, ad.getVc());
                    } else {
                        status = "Not gratifying to user as there no trackervc is :" + ad.getVc();
                        Logger.info(status);
                    }
                } else {
                    Logger.info(status);
                }
                // Set even for ads that are not incentivised, so closeAd's partial-watch reward
                // check skips them later.
                ad.setGratified(true);
            } else {
                Logger.warn("------------------------------");

                if (null != ad) {
                    Logger.warn("video is gratified: " + ad.isGratified());
                    Logger.warn("video is incentivised and vc is: " + ad.getVc());
                }
                Logger.warn("------------------------------");
            }
        } catch (Throwable t) {
            Logger.error("Ad Gratify Failed", t);
        }
    }

    @Override
    public void onRecordingStarted() {
        // The counterpart of onRecordingStopped. Native ads ignore it.
        if (AdFormat.NATIVE == adConfig.adFormat)
            return;

        setTagVisibility("tellalin_tag_device_idle", View.GONE);
        // Acts only when the feedback layout exists, is closed, and the video is not playing. Mode
        // "1" records "1"; mode "2" also resumes playback.
        if (adView != null && adView.getTellalinFeedbackLayout() != null && !adView.getTellalinFeedbackLayout().isShowing()) {
            if (!adView.getTellalinVideoView().isPlaying()) {
                if (ad != null) {
                    if ("0".equals(ad.getIdleMode())) {
                        Logger.debug("Started PlayBack No Recording No Action");
                    } else if ("1".equals(ad.getIdleMode())) {
                        Logger.debug("Started PlayBack Only Recording");
                        appendPlaybackStatus("1");
                    } else if ("2".equals(ad.getIdleMode())) {
                        Logger.debug("Started PlayBack Recording and Tacking Action");
                        appendPlaybackStatus("1");
                        setTagVisibility("tellalin_tag_device_idle", View.GONE);
                        resumeVideo(true);
                    }
                }
            }
        }
    }

    /**
     * Mode 1 asks for confirmation unless the reward has been earned. Mode -1 never asks. Any
     * other mode asks only when the reward has not been earned, the ad is incentivised and the
     * defaults enable confirmation. Example with a reward time of 10 at 12000 ms: 12 is at least
     * 10, so the reward is earned and no dialog appears. Any exception gives false, so the skip
     * proceeds without a dialog.
     */
    public final boolean needsSkipConfirm() {
        try {
            int skipSetting = AdSettings.getInstance().getSkipConfirmMode();
            switch (skipSetting) {
                case 1: {
                    return !(StringUtils.isNotEmpty(ad.getRewardMessage()) && ad.getRewardTime() > 0 && getCurrentPosition() / 1000 >= ad.getRewardTime());
                }
                case -1: {
                    // Confirm skip is disabled
                    return false;
                }
                default: {
                    return !(StringUtils.isNotEmpty(ad.getRewardMessage()) && ad.getRewardTime() > 0 && getCurrentPosition() / 1000 >= ad.getRewardTime()) && getAdConfig().incent && defaults.isSkipConfirmEnabled();
                }
            }
        } catch (Throwable t) {
            Logger.printStackTrace(t);
            return false;
        }
    }

    public boolean isSkipLocked() {
        return skipLocked;
    }

    /**
     * Notifies the session listener, disables the orientation tracker, suspends a non-360 video
     * and ends the tracking session.
     */
    public void releaseVideo() {
        VideoSessionListener p = PlayerHolder.sessionListener;
        if (p != null)
            p.onRelease();
        if (orientationTracker != null)
            orientationTracker.disable();
        if (null != ad && !ad.is360Video())
            adView.getTellalinVideoView().suspend();
        AdEventTracker.getInstance().endSession(ad, 3);

    }

    @Override
    public void onCompletion() {
        // An ended ad closes as not completed, without recording completion or granting a reward.
        if (isEnded) {
            endVideo(false, false);
            return;
        }
        // Records completion at the full duration. Only non-native ads are gratified and suspended
        // here, before the completion handling decides whether to replay or close.
        AdEventTracker.getInstance().trackEvent(ad, context, AdEvent.AD_EVT_COMPLETE, getDuration());
        if (AdFormat.NATIVE != adConfig.adFormat) {
            gratifyUser();
            adView.getTellalinVideoView().suspend();
        }
        stopTimer();
        onVideoCompleted();
    }

    /**
     * Does nothing without an ad or a view. The pause state and the pause trackers apply only when
     * the view is playing or the stored state is PLAY.
     */
    public void pauseVideo() {

        if (ad == null)
            return;

        if (adView != null && (adView.getTellalinVideoView().isPlaying() || playerState == VideoPlayerState.VIDEO_PLAYER_PLAY)) {

            adView.getTellalinVideoView().setVideoPlayerState(VideoPlayerState.VIDEO_PLAYER_PAUSE);
            fireVideoEvent(VideoEvent.VIDEO_EVENT_PAUSE);
        }
    }


    /**
     * Hides the buffer bar of a streamed video and sends the error report on a background thread.
     * On the UI thread it then fires the play-error trackers, closes a non-native ad, notifies the
     * host and clears a non-native ad. The context must be an Activity for the cast.
     */
    public void onVideoFailed() {
        if (!isCached) {
            Logger.debug("Error. Hide Buffering Dialog.");
            setTagVisibility("tellalin_tag_buffer_progress_bar", View.GONE);
        }

        if (ad != null) {
            // The ad is read now: the close below clears the field before the report may run.
            final Ad failedAd = ad;
            StringUtils.runInBackground(new Runnable() {
                public void run() {
                    StringUtils.reportVideoError(context.getApplicationContext(), failedAd, failedAd.getErrorTrackers(), networkInfo);
                }
            });

            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    fireVideoEvent(VideoEvent.VIDEO_EVENT_PLAY_ERROR);

                    if (AdFormat.NATIVE != adConfig.adFormat) {
                        endVideo(false, false);
                    }
                    // Fires for every format, while only non-native ads are closed here.
                    adCallback.onAdError();

                    if (AdFormat.NATIVE != adConfig.adFormat) {
                        ad = null;
                    }
                }
            });
        }
    }

    /**
     * Shows the overlay once. It is registered with the event tracker as a friendly obstruction,
     * so viewability measurement does not count it as covering the video.
     */
    public final void addOverlay(String url, String path) {

        if (!overlayShown) {
            adView.showOverlay(url, path, this);
            AdEventTracker.getInstance().addFriendlyObstruction(ad,
                    FriendlyObstructionPurpose.OTHER,
                    adView.getOverlayView()
            );
        }

    }

    /**
     * Builds one web view per action, and returns if the action container already has children.
     * Actions with both width and height go onto the screen layout instead, so that check counts
     * only the ones without a size.
     */
    public final void buildActionViews() {
        if (ad.getActions() != null && ad.getActions().size() >= 1) {
            int childCount = adView.getScreenLayout().getTellalinVideoAction().getChildCount();

            if (childCount > 0) {
                return;
            }
            for (final AdAction action : ad.getActions()) {
                RelativeLayout webLayoutParent = new RelativeLayout(context);
                final ActionWebView webView = new ActionWebView(context);
                webView.setWebViewClient(new WebViewClient());
                webLayoutParent.addView(webView);
                // Width and height are pixel values. "Left" or "top", or an empty value, places
                // the action at 0. "Right" or "bottom" aligns it to that parent edge. Any other
                // value is a numeric offset. The text match ignores case.
                if (StringUtils.isNotEmpty(action.getHeight()) && StringUtils.isNotEmpty(action.getWidth())) {
                    try {
                        int width = Integer.parseInt(action.getWidth());
                        int height = Integer.parseInt(action.getHeight());
                        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(width, height);
                        webLayoutParent.setLayoutParams(rlParams);
                        if ("Left".equalsIgnoreCase(action.getPositionX())) {
                            webLayoutParent.setX(0);
                        } else if ("Right".equalsIgnoreCase(action.getPositionX())) {
                            rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        } else if (StringUtils.isNotEmpty(action.getPositionX())) {
                            int posX = Integer.parseInt(action.getPositionX());
                            webLayoutParent.setX((float) posX);
                        } else {
                            webLayoutParent.setX(0);
                        }

                        if ("top".equalsIgnoreCase(action.getPositionY())) {
                            webLayoutParent.setY(0);
                        } else if ("bottom".equalsIgnoreCase(action.getPositionY())) {
                            rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        } else if (StringUtils.isNotEmpty(action.getPositionY())) {
                            int posY = Integer.parseInt(action.getPositionY());
                            webLayoutParent.setY(posY);
                        } else {
                            webLayoutParent.setY(0);
                        }
                    } catch (Throwable e) {
                        Logger.error("Could not parse icon width: " + action.getWidth() + " height : " + action.getHeight(), e);
                        action.setWidth("");
                        action.setHeight("");
                        setIconLayoutParams(webLayoutParent);
                    }
                } else {
                    setIconLayoutParams(webLayoutParent);
                }
                loadActionWebView(action, webView, webLayoutParent);
            }
        }
    }

    /**
     * The icon is a square, 30 dp on phones and 48 dp on other devices. It has 5 dp side margins
     * and a 2 dp bottom margin.
     */
    public final void setIconLayoutParams(RelativeLayout webLayoutParent) {
        ViewGroup.MarginLayoutParams layoutParams;
        if ((DeviceInfo.getDeviceType(context.getApplicationContext())).equalsIgnoreCase("PHONE")) {
            layoutParams = new LinearLayout.LayoutParams(StringUtils.dpToPx(context, 30), StringUtils.dpToPx(context, 30));
        } else {
            layoutParams = new LinearLayout.LayoutParams(StringUtils.dpToPx(context, 48), StringUtils.dpToPx(context, 48));
        }
        layoutParams.setMargins(StringUtils.dpToPx(context, 5), 0, StringUtils.dpToPx(context, 5), StringUtils.dpToPx(context, 2));
        webLayoutParent.setLayoutParams(layoutParams);
    }

    /**
     * A sized action goes on the screen layout. An unsized one goes in the action container, which
     * the extra-actions tag shows and hides.
     */
    public final void addActionLayout(RelativeLayout webLayoutParent, AdAction action) {
        if (StringUtils.isNotEmpty(action.getHeight())
                && StringUtils.isNotEmpty(action.getWidth())) {
            adView.getScreenLayout().addView(webLayoutParent);
        } else {
            adView.getScreenLayout().getTellalinVideoAction().addView(webLayoutParent);
        }
    }

    /**
     * HTML content that is not a URL is loaded as data; everything else is loaded as a URL. An
     * action with empty content is only logged and never added to a layout.
     */
    public final void loadActionWebView(final AdAction action, final ActionWebView webView, RelativeLayout parent) {
        if (null != action && StringUtils.isNotEmpty(action.getContent())) {
            if (StringUtils.isNotEmpty(action.getContent())) {
                if (action.getType().contains("html") && !URLUtil.isValidUrl(action.getContent())) {
                    webView.loadData(action.getContent(), "text/html", "UTF-8");
                } else {
                    webView.loadUrl(action.getContent());
                }
                // The web view is stored on the action so closeAd can remove and release it later.
                action.setWebView(webView);
                addActionLayout(parent, action);
                webView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent motionEvent) {
                        try {
                            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                StringUtils.trackActionClick(context.getApplicationContext(), action);
                                openUrl(action.getClickUrl());
                            }
                        } catch (Exception e) {
                            Logger.error("Could not open video action", e);
                        }
                        // Returning false lets the web view still handle the touch after the click
                        // has been tracked and opened.
                        return false;
                    }
                });
            }
        } else {
            Logger.warn("Action url is wrong");
        }
    }

    /**
     * Makes the presenter the video view's listener and the view's presenter, so player callbacks
     * reach the methods above.
     */
    public void attachPresenter() {
        adView.getTellalinVideoView().setListener(this);
        adView.setPresenter(this);
    }


    /**
     * The position in milliseconds becomes seconds as a string. Example: 12345 * 0.001 cast to
     * float gives "12.345". A successful submission is treated as a skip and closes the ad as not
     * completed. A failed one leaves playback as it was.
     */
    public void submitFeedback(String response, String didVideoHelpReason, String foundAdHelpful, int playBackTimeInt) {
        String playBackTimeString = String.valueOf((float) (playBackTimeInt * 0.001));
        try {
            boolean isSuccessFull = adView.getTellalinFeedbackLayout().feedbackManager.submitFeedback(context, response, didVideoHelpReason, foundAdHelpful, ad, playBackTimeString);
            if (isSuccessFull) {

                fireVideoEvent(VideoEvent.VIDEO_EVENT_SKIP);
                AdEventTracker.getInstance().trackEvent(ad, context, AdEvent.AD_EVT_SKIPPED, playBackTimeInt);

                setTagVisibility("tellalin_tag_info_pop_up", View.GONE);

                ad.closed = true;
                endVideo(false, false);
            }
        } catch (Throwable t) {
            Logger.printStackTrace(t);
        }
    }

    /**
     * Resets the quartile stage and the inherited tracking state, then marks the ad replayed so
     * fireVideoEvent and fireProgressEvents stop firing.
     */
    public void finishPlayback() {
        quartileStage = 0;
        resetTracking();
        ad.replayed = true;
    }

    /**
     * Stops the session, resets tracking, closes feedback and marks the ad replayed before it
     * starts the ad activity again with the ad, config and network info as extras. If starting
     * fails, the host is told the ad failed.
     */
    public final void launchAdActivity() {
        AdEventTracker.getInstance().setSessionActive(ad, false);
        resetTracking();
        dismissFeedback();
        ad.replayed = true;
        try {
            Intent intent = new Intent(context, TellalinAdActivity.class);

            intent.putExtra("AD_CAMPAIGN", ad);
            intent.putExtra("AD_CONFIG", getAdConfig());
            intent.putExtra("AD_NETWORK_INFO", networkInfo);
            // With CLEAR_TOP and SINGLE_TOP, an ad activity already on top receives the intent
            // instead of a new copy being created.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            AdManager.getInstance().notifyAdFailed(getAdConfig(), "error showing ad: " + getAdConfig().getScreenName() + ", message: " + e.getMessage(), getAdListener());
            Logger.printStackTrace(e);
        }
    }

    @Override
    public void onBackPressed() {
        // A replayed ad closes as not completed. A visible replay image closes as completed.
        // Otherwise back acts as a skip only once the skip time has passed; before that it is
        // ignored. Example with a skip time of 5: at 6000 ms, 6000 is at least 5000, so skipAd
        // runs.
        if (ad.replayed) {
            ad.closed = true;
            endVideo(true, false);
        } else if (adView.getScreenLayout().getImgViewReplay().getVisibility() == View.VISIBLE) {
            ad.closed = true;
            endVideo(true, true);
        } else if (canSkip() && ad.getSkipTime() >= 0 && getCurrentPosition() > 0 && getDuration() > 0
                && getCurrentPosition() >= ad.getSkipTime() * 1000) {
            skipAd();
        }
    }

    @Override
    public void startAd() {
        // The play-button-click trackers fire only for a start before the player was ready.
        if (!videoReady) {
            fireVideoEvent(VideoEvent.VIDEO_EVENT_PLAY_BUTTON_CLICK);
        }

        try {
            if (ad == null) {
                // A null ad goes through onVideoError. onVideoFailed then skips its reporting,
                // because the ad is null, and does only the UI cleanup.
                onVideoError("adCampaign is null");
                return;
            }

            updateViewsForPlayback();
            addActionViews();

            if (StringUtils.isNotEmpty(ad.getOverlayUrl()) &&
                    ad.getOverlayTime() > 0) {
                addOverlay(ad.getOverlayUrl(), ad.getOverlayPath());
            }

            // Native ads do not start playback here.
            if (adConfig.adFormat != AdFormat.NATIVE) {
                startVideoPlayback();
            }

            if (networkInfo.isInHouseNetwork()) {
                // The in-house ad info is sent on a background thread, so startAd does not wait
                // for it.
                StringUtils.runInBackground(new Runnable() {

                    public void run() {
                        AdAnalytics.sendAdInfo(context, ad);
                    }
                });
            }
        } catch (Throwable throwable) {
            // Any failure during setup fires the file-error trackers, hides the buffer bar of a
            // streamed video and closes the ad as not completed.
            Logger.error("getVideoURL Failed !", throwable);
            fireVideoEvent(VideoEvent.VIDEO_EVENT_FILE_ERROR);

            if (!isCached) {
                Logger.debug("Error. Hide Buffering Dialog.");
                setTagVisibility("tellalin_tag_buffer_progress_bar", View.GONE);
            }
            endVideo(false, false);
        }
    }

    /**
     * Both arguments are player positions in milliseconds.
     * Example of the countdown with a skip time of 5: at 3200 ms, (5000 - 3200) / 1000 = 1, so the
     * text reads "You can skip video in 1 seconds". At 4100 ms the integer division gives 0, so
     * the skip button already appears up to a second before the skip time.
     */
    public void updateSkipUi(int position, int duration) {
        try {
            // show/hide skip button
            if (duration > 0 && !ad.replayed && getAdConfig().incent) {
                if (canSkip()) {
                    // show skip text at start & hide incent text
                    int secondsLeft = (ad.getSkipTime() * 1000) - position;
                    secondsLeft /= 1000;
                    boolean showSkipMessage = secondsLeft > 0;
                    setTagVisibility("tellalin_tag_skip_text", showSkipMessage ? View.VISIBLE : View.GONE);
                    setTagVisibility("tellalin_tag_incent_text", showSkipMessage ? View.GONE : View.VISIBLE);
                    setTagVisibility("tellalin_tag_skip_button", showSkipMessage ? View.GONE : View.VISIBLE);
                    if (showSkipMessage) {
                        setTagText("tellalin_tag_skip_text", replacePlaceholder(getSkipMessage(), "##", secondsLeft));
                    } else {
                        // Once skipping is allowed, the incentive text counts the seconds left to
                        // the reward: the reward time minus the seconds watched, or the video's
                        // remaining seconds when there is no reward message. Example with a reward
                        // time of 15 at 9000 ms: 15 - 9 = 6. A negative result hides the text.
                        secondsLeft = (StringUtils.isNotEmpty(ad.getRewardMessage()) && ad.getRewardTime() > 0) ? (ad.getRewardTime() - (position / 1000)) : ((duration - position)) / 1000;
                        if (secondsLeft >= 0) {
                            setTagText("tellalin_tag_incent_text", replacePlaceholder(getRewardText(), "##", secondsLeft));
                            setTagVisibility("tellalin_tag_incent_text", View.VISIBLE);
                        } else {
                            setTagVisibility("tellalin_tag_incent_text", View.GONE);
                        }
                    }
                } else {
                    setTagVisibility("tellalin_tag_skip_text", View.GONE);
                    setTagVisibility("tellalin_tag_skip_button", View.GONE);
                }
            } else {
                setTagVisibility("tellalin_tag_skip_text", View.GONE);
                setTagVisibility("tellalin_tag_skip_button", View.VISIBLE);
            }

            // The position in milliseconds is also the progress value, because onPrepared set the
            // bar's maximum to the duration.
            setTagText("tellalin_tag_video_progress_bar", position + "");
            // Example: 9000 / 30000 * 100 = 30 percent.
            updateProgress(context, (int) ((float) position / (float) duration * 100));
            // The quartile and progress trackers see the same position as the countdown.
            trackQuartileProgress(position, duration);
            fireProgressEvents(position);

            PlaybackReporter.onProgress(context, position, ad);
        } catch (Throwable t) {
            Logger.printStackTrace(t);
        }
    }

    /**
     * Must run before startAd. It stores the callback, settles the skip time, cache state and
     * trackers, then enables the orientation tracker.
     */
    public void initialize(AdCallback adCallback) {
        this.adCallback = adCallback;
        loadSkipSettings();
        enableOrientationTracker();
    }

    /**
     * Maps a tag to its view and ignores unknown tags. Any exception is logged, not thrown. The
     * skip button, skip text and incentive text stay hidden for native ads whatever is asked.
     */
    public void setTagVisibility(String tag, int visibility) {
        try {
            switch (tag) {
                case "tellalin_tag_branding_button":
                    adView.getScreenLayout().getTellalinBrandingButton().setVisibility(visibility);
                    break;
                case "tellalin_tag_clickthrough_button":
                    adView.getScreenLayout().getTellalinClickThroughView().setVisibility(visibility);
                    break;
                case "tellalin_tag_buffer_progress_bar":
                    adView.getScreenLayout().getTellalinVideoBufferProgress().setVisibility(visibility);
                    break;
                case "tellalin_tag_device_idle":
                    adView.getScreenLayout().getTellalinIdleText().setVisibility(visibility);
                    break;
                case "tellalin_tag_skip_button":
                    if (AdFormat.NATIVE == adConfig.adFormat) {
                        adView.getScreenLayout().getTellalinSkipButton().setVisibility(View.GONE);
                        break;
                    }

                    // Acts only on a real change, so updateSkipUi's call on every tick does not
                    // restart the bounce animation.
                    if (visibility != adView.getScreenLayout().getTellalinSkipButton().getVisibility()) {
                        adView.getScreenLayout().getTellalinSkipButton().setVisibility(visibility);

                        if (visibility == View.VISIBLE) {
                            adView.bounceIn(adView.getScreenLayout().getTellalinSkipButton(), 1000);
                        }
                    }
                    break;
                case "tellalin_tag_skip_text":
                    if (AdFormat.NATIVE == adConfig.adFormat) {
                        adView.getScreenLayout().getTellalinSkipText().setVisibility(View.GONE);
                        break;
                    }
                    if (visibility != adView.getScreenLayout().getTellalinSkipText().getVisibility()) {
                        adView.getScreenLayout().getTellalinSkipText().setVisibility(visibility);

                        if (visibility == View.VISIBLE) {
                            adView.bounceOutLeft(adView.getScreenLayout().getTellalinSkipText());
                        }
                    }
                    break;
                case "tellalin_tag_incent_text":
                    if (AdFormat.NATIVE == adConfig.adFormat) {
                        adView.getScreenLayout().getTellalinIncentText().setVisibility(View.GONE);
                        break;
                    }
                    // The incentive text is never set visible directly. It changes only through
                    // the adView animation calls: switching over from the skip text when shown,
                    // bouncing out down when hidden.
                    if (visibility != adView.getScreenLayout().getTellalinIncentText().getVisibility()) {

                        if (visibility == View.VISIBLE) {
                            adView.switchViews(adView.getScreenLayout().getTellalinSkipText(), adView.getScreenLayout().getTellalinIncentText());
                        } else {
                            adView.bounceOutDown(adView.getScreenLayout().getTellalinIncentText());
                        }
                    }

                    break;
                case "tellalin_tag_video_progress_bar":
                    adView.getScreenLayout().getTellalinVideoProgressBar().setVisibility(visibility);
                    break;
                case "tellalin_tag_extra_actions":
                    adView.getScreenLayout().getTellalinVideoAction().setVisibility(visibility);
                    break;
                case "tellalin_tag_mute_button":
                    adView.getScreenLayout().getTellalinAudioStateButton().setVisibility(visibility);
                    break;
                case "tellalin_tag_info_pop_up":
                case "tellalin_tag_trigger_info_button":
                    // Both feedback tags are handled by the feedback layout's own visibility
                    // method.
                    adView.getTellalinFeedbackLayout().setTagVisibility(tag, visibility);
                    break;
                case "tellalin_tag_os_play_image":
                    adView.getScreenLayout().getOSPlayButton().setVisibility(visibility);
                    break;
                case "tellalin_tag_replay_image_view":
                    adView.getScreenLayout().getImgViewReplay().setVisibility(visibility);
                    break;
            }
        } catch (Throwable throwable) {
            Logger.printStackTrace(throwable);
        }
    }
}
