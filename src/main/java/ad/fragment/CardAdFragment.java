/*
 * Hosts a start or end card ad built by CardAdPresenter from the ad, config and network info in
 * the fragment arguments, and reports its start and close to the host TellalinAdActivity.
 * onCreateView builds the presenter and returns its view, onViewCreated starts it, and pause and
 * resume are forwarded to it. The closed flag is shared by onAdClosed and onDestroy: the close is
 * reported once, and onDestroy releases the presenter only when no close was reported.
 */
package ad.fragment;

import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.video.AdCallback;
import app.video.CardAdPresenter;

import com.tellalin.sdk.TellalinAdActivity;

import config.AdConfig;
import constants.AdType;
import ad.model.Ad;
import network.AdNetworkInfo;

/**
 * Fragment for holding the {@link CardAdPresenter}
 */
public class CardAdFragment extends Fragment implements AdCallback {

    private CardAdPresenter adPresenter;
    /**
     * Read from the "is_card_type_start" argument; picks the start or end card type in every
     * report to the activity and decides whether orientation is unlocked.
     */
    private boolean isStartCard;
    /**
     * Set after the first close report; later onAdClosed calls return early and onDestroy skips
     * release.
     */
    private boolean closed = false;

    public CardAdFragment() {
        // Required empty public constructor
    }

    @Override
    public void onPause() {
        super.onPause();
        adPresenter.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        adPresenter.resume(false);
    }

    @Override
    public void onDestroy() {
        // The null check covers a destroy that comes before onCreateView built the presenter.
        if (adPresenter != null && !closed) {
            adPresenter.release();
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //get the AD
        isStartCard = getArguments().getBoolean("is_card_type_start");
        Ad ad = (Ad) getArguments().getSerializable("AD_CAMPAIGN");
        AdConfig adConfig = (AdConfig) getArguments().getSerializable("AD_CONFIG");
        AdNetworkInfo adNetworkInfo = (AdNetworkInfo) getArguments().getSerializable("AD_NETWORK_INFO");

        // The presenter gets this fragment as its AdCallback, so onAdStarted and onAdClosed below
        // are driven by it.
        adPresenter = new CardAdPresenter(getActivity(), isStartCard, this, ad, adNetworkInfo, adConfig);

        return adPresenter.getView();
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // When detached, the presenter is not started at all.
        if (getActivity() == null) return;

        //set orientation
        if (!isStartCard) {
            // End cards drop any orientation lock so the screen can follow the device; start cards
            // keep what the activity requested.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        //init the card presenter
        adPresenter.start();
    }

    @Override
    public void onAdStarted() {

        if (getActivity() == null) return;

        if (isStartCard) {
            ((TellalinAdActivity) getActivity()).onPartStarted(AdType.AD_TYPE_START_CARD);
        } else {
            ((TellalinAdActivity) getActivity()).onPartStarted(AdType.AD_TYPE_END_CARD);
        }
    }

    @Override
    public void onAdError() {
    }

    /**
     * Releases whether or not a close was reported, unlike onDestroy.
     */
    public void releaseAd() {

        adPresenter.release();
    }

    @Override
    public void onAdClosed(boolean backPressed, boolean completed) {

        if (getActivity() == null) return;
        // A second close from the presenter is ignored, so the activity hears one close per card.
        if (closed) return;

        if (isStartCard) {
            ((TellalinAdActivity) getActivity()).onPartClosed(AdType.AD_TYPE_START_CARD, backPressed, completed);
        } else {
            ((TellalinAdActivity) getActivity()).onPartClosed(AdType.AD_TYPE_END_CARD, backPressed, completed);
        }

        closed = true;
    }
}
