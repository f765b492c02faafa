/*
 * Builds the video ad's screen in code and drives its playback. The constructor stacks the surface
 * video view and the control layout inside playerView, so the controls draw over the picture. The
 * feedback form is created here but added to no view by this class. The presenter, set later,
 * receives branding clicks, and callers reach the views through the getters and run the fade,
 * scale and slide helpers on them. TellalinVideoView owns one MediaPlayer at a time, keeps the
 * play request, position and sound setting across re-opening, and passes player events to its
 * listener.
 */
package widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.CycleInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import app.helper.StringUtils;
import app.helper.TestButtonIds;
import app.settings.AdSettings;
import app.video.VideoAdPresenter;
import assets.ImageResources;
import player.VideoEventListener;
import types.VideoPlayerState;
import webview.ActionWebView;

/**
 * The video ad's view, built in code: the player (video surface, the screen layout of controls
 * over it, and the feedback form that attaches to it) on a black background, with the small
 * animations the presenter runs on its controls.
 */
public class AdView extends FrameLayout {

    /**
     * Holds the video surface, the screen layout and the feedback form.
     */
    public final FrameLayout playerView;
    private final ScreenLayout screenLayout;
    private final TellalinVideoView videoView;
    /**
     * Created with the view but added to no view here; its attach places the info button and the
     * form.
     */
    private final FeedbackLayout feedbackLayout = new FeedbackLayout();
    /**
     * Null until setPresenter; branding clicks are ignored until then.
     */
    private VideoAdPresenter presenter;

    public AdView(Context context) {
        super(context);
        // Black shows around a fitted video that does not fill the view (see resize).
        setBackgroundColor(Color.BLACK);
        playerView = new FrameLayout(context);
        videoView = new TellalinVideoView(context);
        // Added first, so the controls added next draw over the picture; CENTER keeps the video
        // centred when onMeasure makes it smaller or larger than the frame.
        playerView.addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        screenLayout = new ScreenLayout(context);
        playerView.addView(screenLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(playerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        screenLayout.brandingButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = AdSettings.getInstance().getBrandingUrl();
                // Clicks do nothing before setPresenter, or when the settings' branding link fails
                // StringUtils.isUrl.
                if (presenter != null && StringUtils.isUrl(url)) {
                    presenter.openUrl(url);
                }
            }
        });
    }

    /**
     * Converts density-independent pixels to screen pixels, rounded to the nearest; e.g. 12 at
     * density 1.5 gives 18, at density 2.0 gives 24.
     */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public ScreenLayout getScreenLayout() {
        return screenLayout;
    }

    public TellalinVideoView getTellalinVideoView() {
        return videoView;
    }

    public FeedbackLayout getTellalinFeedbackLayout() {
        return feedbackLayout;
    }

    /**
     * The overlay's container in the screen layout.
     */
    public View getOverlayView() {
        return screenLayout.overlayView;
    }

    /**
     * Shows the overlay in a web view under the controls: the file at path when it was
     * downloaded, else the url. Marks the presenter's overlay shown.
     */
    public void showOverlay(String url, String path, VideoAdPresenter presenter) {
        ActionWebView webView = new ActionWebView(getContext());
        webView.setWebViewClient(new WebViewClient());
        webView.setBackgroundColor(Color.TRANSPARENT);
        // An empty path gives no file, and a file that no longer exists also falls back to the
        // url; a downloaded file is loaded by its file URI.
        File file = StringUtils.isNotEmpty(path) ? new File(path) : null;
        webView.loadUrl(file != null && file.exists() ? Uri.fromFile(file).toString() : url);
        // Clears any earlier overlay, so a repeated call replaces the web view instead of stacking
        // a second one.
        screenLayout.overlayView.removeAllViews();
        screenLayout.overlayView.addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        screenLayout.overlayView.setVisibility(VISIBLE);
        // Uses the presenter passed in, not the field set by setPresenter.
        presenter.overlayShown = true;
    }

    /**
     * Sizes the video to its width-to-height ratio: fitted inside the view, or, with crop,
     * filling it. A ratio that is not positive (an unprepared 0 x 0 video) fills the view.
     */
    public void resize(float ratio, boolean crop) {
        // NaN fails ratio > 0, and an infinite ratio (a width over zero height) is refused too;
        // both store 0, which onMeasure treats as fill.
        videoView.aspect = ratio > 0 && !Float.isInfinite(ratio) ? ratio : 0;
        videoView.crop = crop;
        // Only the measure rule changes, so a new layout pass is needed for the new size to apply.
        videoView.requestLayout();
    }

    /**
     * The presenter opens the branding link; a 360 video shows its icon.
     */
    public void setPresenter(VideoAdPresenter presenter) {
        this.presenter = presenter;
        // presenter must not be null here; an ad that is null or not 360 hides the icon.
        boolean is360 = presenter.ad != null && presenter.ad.is360Video();
        screenLayout.icon360.setVisibility(is360 ? VISIBLE : GONE);
    }

    /**
     * Stops the picture as the ad closes, without reporting a pause.
     */
    public void stopVideo() {
        videoView.stopQuietly();
    }

    /**
     * Lays the video out again for the new orientation, fading the player in when animate.
     */
    public void onOrientationChanged(int orientation, boolean animate) {
        // onMeasure reads the new size the parent allows, so a new layout pass is enough to refit
        // the video.
        videoView.requestLayout();
        if (animate) {
            animateIn(playerView, 300);
        }
    }

    /**
     * Shows the view, fading it in.
     */
    public void animateIn(View view, int duration) {
        // Visible is set first so the fade is drawn; the animation ends fully opaque, leaving the
        // view shown.
        view.setVisibility(VISIBLE);
        AlphaAnimation fade = new AlphaAnimation(0f, 1f);
        fade.setDuration(duration);
        view.startAnimation(fade);
    }

    /**
     * Grows the view from a third of its size, overshooting a little.
     */
    public void bounceIn(View view, int duration) {
        // Scales from 30% to full size around the view's own centre (0.5, 0.5 of its size); the
        // overshoot interpolator passes full size briefly before settling.
        ScaleAnimation scale = new ScaleAnimation(0.3f, 1f, 0.3f, 1f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        scale.setInterpolator(new OvershootInterpolator());
        scale.setDuration(duration);
        view.startAnimation(scale);
    }

    /**
     * Nudges the view out to the left and back; its visibility is left as it is.
     */
    public void bounceOutLeft(View view) {
        TranslateAnimation nudge = new TranslateAnimation(0, -dp(getContext(), 12), 0, 0);
        // One full sine cycle over 400 ms: the view moves up to 12 dp left, back through its place
        // to 12 dp right, and ends where it began.
        nudge.setInterpolator(new CycleInterpolator(1));
        nudge.setDuration(400);
        view.startAnimation(nudge);
    }

    /**
     * Hides the view (gone), sliding it down as it fades out.
     */
    public void bounceOutDown(View view) {
        AnimationSet out = new AnimationSet(true);
        // Slides by the view's height but at least 24 dp, so a view not yet laid out (height 0)
        // still moves; e.g. a 10 dp label slides 24 dp.
        out.addAnimation(new TranslateAnimation(0, 0, 0, Math.max(view.getHeight(), dp(getContext(), 24))));
        out.addAnimation(new AlphaAnimation(1f, 0f));
        out.setDuration(300);
        view.startAnimation(out);
        // Gone is set right after the animation starts, so layout treats the view as gone at once.
        view.setVisibility(GONE);
    }

    /**
     * Hides the first view (gone) and fades the second in in its place.
     */
    public void switchViews(View from, View to) {
        // A view already hidden is not faded again; the second view is faded in either way.
        if (from.getVisibility() == VISIBLE) {
            AlphaAnimation fade = new AlphaAnimation(1f, 0f);
            fade.setDuration(200);
            from.startAnimation(fade);
            from.setVisibility(GONE);
        }
        animateIn(to, 300);
    }

    /**
     * The controls over the video. Every control starts hidden until the presenter shows it,
     * carries as its tag the name the presenter uses for it, and a test id, where
     * TestButtonIds names one, as its content description.
     */
    public static class ScreenLayout extends RelativeLayout {
        /**
         * The overlay's container, under the other controls; empty and hidden until an overlay
         * is shown.
         */
        public final FrameLayout overlayView;
        private final TextView skipButton, skipText, incentText, idleText, brandingButton;
        private final CheckBox audioStateButton;
        private final Button clickThroughView;
        private final ImageView replayImage, icon360;
        private final PlayButton playButton;
        private final ProgressBar videoProgressBar, bufferProgress;
        private final LinearLayout videoAction;

        public ScreenLayout(Context context) {
            super(context);
            // The 8 dp margin used by the top-left and top-right labels and by the 360 icon.
            int m = dp(context, 8);

            overlayView = new FrameLayout(context);
            // Added first, so every later control is drawn over the overlay and gets touches
            // before it where they overlap.
            add(overlayView, "tellalin_tag_overlay", null, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0);

            // skipText and incentText share the top-left corner, so they overlap when both are
            // shown.
            skipText = label(context, "tellalin_tag_skip_text", ALIGN_PARENT_LEFT, ALIGN_PARENT_TOP, m);
            incentText = label(context, "tellalin_tag_incent_text", ALIGN_PARENT_LEFT, ALIGN_PARENT_TOP, m);
            skipButton = label(context, "tellalin_tag_skip_button", ALIGN_PARENT_RIGHT, ALIGN_PARENT_TOP, m);
            skipButton.setText("Skip");
            skipButton.setContentDescription(TestButtonIds.skipButtonTestId);
            // The idle text and the 360 icon are both top centre; the 48 dp margin puts the text
            // lower than the icon's 8 dp.
            idleText = label(context, "tellalin_tag_device_idle", CENTER_HORIZONTAL, ALIGN_PARENT_TOP, dp(context, 48));
            brandingButton = label(context, "tellalin_tag_branding_button", CENTER_HORIZONTAL, ALIGN_PARENT_BOTTOM, dp(context, 12));
            brandingButton.setText("Tellalin");

            icon360 = new ImageView(context);
            icon360.setImageBitmap(ImageResources.getIcon360Bitmap());
            add(icon360, "tellalin_tag_icon_360", null, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, m,
                    CENTER_HORIZONTAL, ALIGN_PARENT_TOP);

            audioStateButton = new CheckBox(context);
            // A state list picks the first entry that matches, so the checked entry must come
            // before the empty state set, which matches every state.
            StateListDrawable sound = new StateListDrawable();
            sound.addState(new int[]{android.R.attr.state_checked}, new BitmapDrawable(getResources(), ImageResources.getSoundOnBitmap()));
            sound.addState(new int[0], new BitmapDrawable(getResources(), ImageResources.getSoundOffBitmap()));
            audioStateButton.setButtonDrawable(sound);
            add(audioStateButton, "tellalin_tag_mute_button", TestButtonIds.muteButtonTestId,
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, dp(context, 12), ALIGN_PARENT_LEFT, ALIGN_PARENT_BOTTOM);

            clickThroughView = new Button(context);
            add(clickThroughView, "tellalin_tag_clickthrough_button", TestButtonIds.clickThruButtonTestId,
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, dp(context, 12), ALIGN_PARENT_RIGHT, ALIGN_PARENT_BOTTOM);

            videoAction = new LinearLayout(context);
            // Both this row and the mute button sit at the bottom left; the 64 dp margin against
            // the mute button's 12 dp lifts the row higher.
            add(videoAction, "tellalin_tag_extra_actions", null, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    dp(context, 64), ALIGN_PARENT_LEFT, ALIGN_PARENT_BOTTOM);
            // add hides every view, so this row is made visible again right after.
            videoAction.setVisibility(VISIBLE);

            videoProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            // Full width, 4 dp high and without margin, along the bottom edge.
            add(videoProgressBar, "tellalin_tag_video_progress_bar", null, LayoutParams.MATCH_PARENT, dp(context, 4), 0,
                    ALIGN_PARENT_BOTTOM);

            bufferProgress = new ProgressBar(context);
            // The buffer spinner, replay image and play button all sit at the centre; the play
            // button, added last, is drawn on top of the other two.
            add(bufferProgress, "tellalin_tag_buffer_progress_bar", null, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0,
                    CENTER_IN_PARENT);

            replayImage = new ImageView(context);
            replayImage.setImageBitmap(ImageResources.getReplayBitmap());
            add(replayImage, "tellalin_tag_replay_img_view", TestButtonIds.replayButtonTestId,
                    dp(context, 64), dp(context, 64), 0, CENTER_IN_PARENT);

            playButton = new PlayButton(context);
            add(playButton, "tellalin_tag_os_play_image", TestButtonIds.osPlayButtonTestId,
                    dp(context, 64), dp(context, 64), 0, CENTER_IN_PARENT);
        }

        /**
         * Makes a white text view on translucent black with 6 dp padding; 0x99000000 is black at
         * alpha 0x99, about 60% opaque.
         */
        private TextView label(Context context, String tag, int horizontal, int vertical, int margin) {
            TextView text = new TextView(context);
            text.setTextColor(Color.WHITE);
            text.setBackgroundColor(0x99000000);
            int p = dp(context, 6);
            text.setPadding(p, p, p, p);
            add(text, tag, null, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, margin, horizontal, vertical);
            return text;
        }

        /**
         * Each rule is added as a plain true rule through addRule(int), and the margin applies to
         * all four sides; the view is then hidden, and the order of add calls sets the drawing
         * order.
         */
        private void add(View view, String tag, String testId, int width, int height, int margin, int... rules) {
            LayoutParams params = new LayoutParams(width, height);
            for (int rule : rules) {
                params.addRule(rule);
            }
            params.setMargins(margin, margin, margin, margin);
            view.setTag(tag);
            if (testId != null) {
                view.setContentDescription(testId);
            }
            view.setVisibility(GONE);
            addView(view, params);
        }

        public TextView getTellalinSkipButton() {
            return skipButton;
        }

        public TextView getTellalinSkipText() {
            return skipText;
        }

        public TextView getTellalinIncentText() {
            return incentText;
        }

        public TextView getTellalinIdleText() {
            return idleText;
        }

        /**
         * Checked means sound on.
         */
        public CheckBox getTellalinAudioStateButton() {
            return audioStateButton;
        }

        public Button getTellalinClickThroughView() {
            return clickThroughView;
        }

        public ImageView getImgViewReplay() {
            return replayImage;
        }

        public PlayButton getOSPlayButton() {
            return playButton;
        }

        public ProgressBar getTellalinVideoProgressBar() {
            return videoProgressBar;
        }

        public ProgressBar getTellalinVideoBufferProgress() {
            return bufferProgress;
        }

        public TextView getTellalinBrandingButton() {
            return brandingButton;
        }

        /**
         * The row of the ad's action views (shown from the start; empty until they are added).
         */
        public LinearLayout getTellalinVideoAction() {
            return videoAction;
        }

        public ImageView getImgIcon360() {
            return icon360;
        }
    }

    /**
     * Plays the video with a MediaPlayer made for each URI: prepared in the background, started
     * once prepared if playing was asked, drawn on this surface while the surface exists. Player
     * events go to the listener. A pause or a resume of a prepared video is reported; the start
     * after preparing is reported by onPrepared alone.
     */
    public static class TellalinVideoView extends SurfaceView implements SurfaceHolder.Callback,
            MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
            MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener {
        /**
         * Main-thread handler used to report an open failure after setVideoURI returns.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * One player at a time; null before the first open, after suspend and after a failed open.
         */
        private MediaPlayer player;
        private Uri uri;
        private VideoEventListener listener;
        /**
         * prepared guards every player call that needs a prepared state; playRequested keeps play
         * or pause across preparing and re-opening; surfaceReady tells open whether a display can
         * be set yet; soundOn carries over to each new player.
         */
        private boolean prepared, playRequested, surfaceReady, soundOn = true;
        /**
         * The position kept while there is no prepared player, where the next one starts.
         */
        private int savedPosition;
        /**
         * Set by resize: aspect is width over height, with 0 meaning fill; crop chooses covering
         * the view over fitting inside it.
         */
        float aspect;
        boolean crop;

        public TellalinVideoView(Context context) {
            super(context);
            getHolder().addCallback(this);
        }

        public void setListener(VideoEventListener listener) {
            this.listener = listener;
        }

        /**
         * Opens the video from its start; an error in opening reaches the listener as a video
         * error, after this call returns.
         */
        public void setVideoURI(Uri uri) {
            this.uri = uri;
            // A new video starts at 0 even if a position was kept for the previous one.
            savedPosition = 0;
            open();
        }

        private void open() {
            // Releasing first keeps a single player and clears prepared, so the guarded calls skip
            // a player that is still preparing.
            releasePlayer();
            // With a null URI no player is made, and a later resume only calls open again.
            if (uri == null) {
                return;
            }
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnInfoListener(this);
            player.setOnBufferingUpdateListener(this);
            try {
                player.setDataSource(getContext(), uri);
                // Without a surface yet, surfaceCreated sets the display later.
                if (surfaceReady) {
                    player.setDisplay(getHolder());
                }
                // Preparing runs in the background; onPrepared then applies the volume, the kept
                // position and the play request.
                player.prepareAsync();
            } catch (IOException | RuntimeException e) {
                releasePlayer();
                final String text = "Cannot open video " + uri + ": " + e;
                // Posted rather than called, so the listener hears of the error on the main thread
                // after setVideoURI or resume returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onVideoError(text);
                        }
                    }
                });
            }
        }

        private void releasePlayer() {
            if (player != null) {
                player.release();
                player = null;
            }
            prepared = false;
        }

        /**
         * Plays once prepared.
         */
        public void start() {
            // Before preparing, only the request is recorded and onPrepared starts the player; no
            // listener event is sent here.
            playRequested = true;
            if (prepared && !player.isPlaying()) {
                player.start();
            }
        }

        /**
         * Plays on from where it was, reopening the video if it was suspended.
         */
        public void resume() {
            playRequested = true;
            // No player after suspend or a failed open: open again, and onPrepared seeks to
            // savedPosition and plays. A player still preparing needs nothing more, since
            // playRequested is set.
            if (player == null) {
                open();
            } else if (prepared && !player.isPlaying()) {
                player.start();
                if (listener != null) {
                    listener.onVideoResumed();
                }
            }
        }

        /**
         * Reached only through setVideoPlayerState; the pause event goes out only when the player
         * was really playing.
         */
        private void pause() {
            playRequested = false;
            if (prepared && player.isPlaying()) {
                player.pause();
                if (listener != null) {
                    listener.onVideoPaused();
                }
            }
        }

        /**
         * Like pause but sends no event; it still clears playRequested, so a prepare in progress
         * does not start playing.
         */
        void stopQuietly() {
            playRequested = false;
            if (prepared && player.isPlaying()) {
                player.pause();
            }
        }

        /**
         * Frees the player, keeping the position; resume or restart opens the video again.
         */
        public void suspend() {
            // Only a prepared player has a position; otherwise a position kept from seekTo or an
            // earlier suspend stays. E.g. suspended at 12500 ms, resume re-opens and onPrepared
            // seeks to 12500.
            if (prepared) {
                savedPosition = player.getCurrentPosition();
            }
            playRequested = false;
            releasePlayer();
        }

        /**
         * Plays again from the start.
         */
        public void restart() {
            // With a prepared player, seekTo(0) and then resume replays it, reporting a resume if
            // it was not playing; with no player, open starts from 0.
            savedPosition = 0;
            if (prepared) {
                player.seekTo(0);
            }
            resume();
        }

        public void seekTo(int millis) {
            // A seek before preparing is kept and applied in onPrepared; a value of 0 or less is
            // not seeked to there.
            if (prepared) {
                player.seekTo(millis);
            } else {
                savedPosition = millis;
            }
        }

        public boolean isPlaying() {
            return prepared && player.isPlaying();
        }

        public int getCurrentPosition() {
            return prepared ? player.getCurrentPosition() : savedPosition;
        }

        /**
         * The duration in ms, or -1 while no player is prepared.
         */
        public int getDuration() {
            return prepared ? player.getDuration() : -1;
        }

        public void setSoundOn(boolean soundOn) {
            this.soundOn = soundOn;
            if (prepared) {
                player.setVolume(soundOn ? 1f : 0f, soundOn ? 1f : 0f);
            }
        }

        /**
         * Play plays (as resume does), pause pauses; none changes nothing.
         */
        public void setVideoPlayerState(VideoPlayerState state) {
            if (state == VideoPlayerState.VIDEO_PLAYER_PLAY) {
                resume();
            } else if (state == VideoPlayerState.VIDEO_PLAYER_PAUSE) {
                pause();
            }
        }

        /**
         * Takes the size the parent allows (0 when unspecified) and shrinks one side to fit (crop
         * false) or enlarges one to cover (crop true). E.g. aspect 16/9 ≈ 1.78 in 1000 x 1000:
         * boxWider is false, fitting gives 1000 x 563 and cropping gives 1778 x 1000, centred by
         * the parent.
         */
        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int width = getDefaultSize(0, widthSpec);
            int height = getDefaultSize(0, heightSpec);
            if (aspect > 0 && width > 0 && height > 0) {
                boolean boxWider = width > height * aspect;
                if (boxWider != crop) {
                    width = Math.round(height * aspect);
                } else {
                    height = Math.round(width / aspect);
                }
            }
            setMeasuredDimension(width, height);
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            // Ignores a callback from any player but the current one.
            if (mp != player) {
                return;
            }
            prepared = true;
            // Volume can only be set on a prepared player, so the stored sound setting is applied
            // here.
            mp.setVolume(soundOn ? 1f : 0f, soundOn ? 1f : 0f);
            // savedPosition is not cleared here; getCurrentPosition reads the player while
            // prepared.
            if (savedPosition > 0) {
                mp.seekTo(savedPosition);
            }
            if (playRequested) {
                mp.start();
            }
            if (listener != null) {
                // The listener hears of the prepare after playback has already started, when play
                // was requested.
                listener.onPrepared(mp);
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Clears the request, while prepared stays true, so resume or restart can play the
            // same player again.
            playRequested = false;
            if (listener != null) {
                listener.onCompletion();
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // From here on, calls that need a prepared player are skipped.
            prepared = false;
            playRequested = false;
            if (listener != null) {
                listener.onVideoError("MediaPlayer error " + what + " (" + extra + ")");
            }
            // Returning true marks the error handled, so MediaPlayer does not follow it with
            // onCompletion.
            return true;
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            if (listener != null) {
                listener.onInfo(what);
            }
            return true;
        }

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            if (listener != null) {
                listener.onBufferingUpdate(percent);
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The display follows the surface: set once it exists and cleared once it is gone, so
            // the player never draws into a destroyed surface.
            surfaceReady = true;
            if (player != null) {
                player.setDisplay(holder);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            surfaceReady = false;
            if (player != null) {
                player.setDisplay(null);
            }
        }
    }
}
