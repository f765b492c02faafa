/*
 * Plays a native video ad through VideoAdPresenter and, when the host is a TellalinAdActivity,
 * reports start, failure and close to it. onCreate reads the arguments and builds the presenter,
 * onCreateView takes its view and makes the window fullscreen, and onViewCreated wires the
 * presenter, animates its layout in and hands it a VideoAdState whose listener callbacks pause and
 * resume the video. When the config's format is AdFormat.NATIVE, start is not reported and a close
 * only rewinds the video instead of stopping it and reporting to the activity.
 */
package ad.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import app.video.AdCallback;
import app.video.VideoAdPresenter;

import com.tellalin.sdk.TellalinAdActivity;

import config.AdConfig;
import constants.AdType;
import format.AdFormat;
import logging.Logger;
import ad.model.Ad;
import network.AdNetworkInfo;
import state.VideoAdState;

/**
 * Fragment for holding the Native VideoAd
 */
public class NativeVideoFragment extends Fragment
        implements AdCallback, VideoAdState.Listener {

    private VideoAdPresenter adPresenter;
    private Ad campaign;
    private AdConfig adConfig;
    private AdNetworkInfo networkInfo;
    private Animation slideInAnimation, slideOutAnimation;

    public NativeVideoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientation changes are forwarded to the ad view with false as the second argument;
        // adView may be null here.
        if (adPresenter.adView != null) {
            adPresenter.adView.onOrientationChanged(newConfig.orientation, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Forces the device default theme onto the activity before the presenter builds its views.
        getActivity().getTheme().applyStyle(android.R.style.Theme_DeviceDefault, true);
        // Must run before the presenter is built, because the presenter is given campaign,
        // networkInfo and adConfig.
        loadAdData();

        adPresenter = new VideoAdPresenter(getActivity(), campaign, networkInfo, adConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        //video creation is handled by the presenter
        View adContent = adPresenter.getView();
        // Fullscreen is set on the host activity's window, so it affects the whole screen, not
        // just this fragment.
        getActivity().getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        return adContent;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        if (adPresenter != null) {
            // Destroy releases only the video; releaseAd calls the presenter's full release
            // instead.
            adPresenter.releaseVideo();
        }
    }

    @Override
    public void onPause() {

        super.onPause();
        if (adPresenter != null) {
            adPresenter.pause();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Attach and initialize come first; every later step reads adPresenter.adView or sets
        // fields on the presenter.
        adPresenter.attachPresenter();
        adPresenter.initialize(this);

        // animations
        slideInAnimation = new TranslateAnimation(
                Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        // Slide-in starts one own height below (RELATIVE_TO_SELF 1.0) and ends in place, with X
        // fixed at 0, over 300 ms.
        slideInAnimation.setDuration(300);

        slideOutAnimation = new TranslateAnimation(
                Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
        // Slide-out is the reverse: from in place down by one own height.
        slideOutAnimation.setDuration(300);

        adPresenter.adView.animateIn(adPresenter.adView.getScreenLayout(), 500);
        adPresenter.updateBrandingButton();

        // initialize video ad state
        VideoAdState videoAdState = new VideoAdState();
        videoAdState.setScreenLayout(adPresenter.adView.getScreenLayout());
        videoAdState.setListener(this);
        // The state shares the ad view's screen layout and reports to this fragment's listener
        // callbacks; it is handed to the presenter before bindPlaybackControl and start.
        videoAdState.init(getActivity(), campaign.getVideoData(), campaign.getTrackingParams());

        adPresenter.videoAdState = videoAdState;

        adPresenter.bindPlaybackControl();

        adPresenter.start();
    }

    @Override
    public void onAdStarted() {

        // Native-format ads never report a start to the activity; a null adConfig counts as not
        // native.
        if (adConfig != null && AdFormat.NATIVE == adConfig.adFormat) return;
        if (getActivity() == null) return;

        if (getActivity() != null && getActivity() instanceof TellalinAdActivity)
            ((TellalinAdActivity) getActivity()).onPartStarted(AdType.AD_TYPE_TELLALIN);
    }

    @Override
    public void onAdError() {

        // Failures are reported only when the host is a TellalinAdActivity; otherwise they are
        // silent.
        if (getActivity() != null && getActivity() instanceof TellalinAdActivity)
            ((TellalinAdActivity) getActivity()).onPartFailed(AdType.AD_TYPE_TELLALIN);
    }

    @Override
    public void onAdClosed(boolean backPressed, boolean completed) {

        // Any Throwable from the video calls is logged rather than thrown, so a failing stop or
        // suspend also skips the close report.
        try {
            if (AdFormat.NATIVE == adConfig.adFormat) {
                if (adPresenter.adView.getTellalinVideoView() != null) {
                    // Native ads are rewound to 0 so they can play again; the activity gets no
                    // close report.
                    adPresenter.adView.getTellalinVideoView().seekTo(0);
                }
            } else {
                // Other formats stop and suspend the video, then report the close if still
                // attached to a TellalinAdActivity.
                adPresenter.adView.stopVideo();
                adPresenter.adView.getTellalinVideoView().suspend();
                if (getActivity() == null) return;
                if (getActivity() instanceof TellalinAdActivity)
                    ((TellalinAdActivity) getActivity()).onPartClosed(AdType.AD_TYPE_TELLALIN, backPressed, completed);
            }
        } catch (Throwable e) {
            Logger.printStackTrace(e);
        }
    }

    @Override
    public void onResumeRequested() {
        adPresenter.resumeVideo(true);
    }

    @Override
    public void onPauseRequested() {
        adPresenter.pauseVideo();
    }

    /**
     * Idle, warning, info and failure messages from the state are ignored.
     */
    @Override
    public void onIdle() {
    }

    @Override
    public void onWarning(String message) {
    }

    @Override
    public void onInfo(String message) {
    }

    @Override
    public void onFailure(String message) {
    }

    public void releaseAd() {

        // Safe to call before onCreate; it does nothing if the presenter was never built.
        if (adPresenter != null) adPresenter.release();
    }

    private void loadAdData() {

        // Missing arguments leave these fields null; campaign is read later in onViewCreated and
        // adConfig in the callbacks.
        campaign = (Ad) getArguments().getSerializable("AD_CAMPAIGN");
        adConfig = (AdConfig) getArguments().getSerializable("AD_CONFIG");
        networkInfo = (AdNetworkInfo) getArguments().getSerializable("AD_NETWORK_INFO");
    }
}
