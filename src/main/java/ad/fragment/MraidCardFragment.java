/*
 * Hosts either an MRAID start or end card (MraidCardPresenter) or a web ad (WebAdPresenter),
 * chosen by the "is_mraid_ad_type_card" argument, and relays start, close and permission results
 * between the presenter and the host TellalinAdActivity. onCreateView reads the arguments and
 * builds the presenter, whose view is cast to MraidAdView; onViewCreated starts it. For MRAID end
 * cards the card button is rewired once the ad starts, so an OMID click is recorded before the
 * presenter handles the click. The closed flag limits close reporting to once and makes onDestroy
 * skip release after a close.
 */
package ad.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.video.AdCallback;
import app.video.BaseAdPresenter;
import app.video.MraidCardPresenter;
import app.video.WebAdPresenter;

import com.tellalin.sdk.TellalinAdActivity;

import config.AdConfig;
import constants.AdType;
import measurement.OmidManager;
import ad.model.Ad;
import mraid.MraidAdView;
import network.AdNetworkInfo;

/**
 * Fragment for holding the {@link WebAdPresenter}
 */
public class MraidCardFragment extends Fragment implements AdCallback {

    /**
     * The presenter's view, kept so the end card's cardButton can be reached in onAdStarted.
     */
    private MraidAdView webView;
    private BaseAdPresenter adPresenter;
    private boolean isStartCard;
    /**
     * True for MRAID cards; false means a web ad, reported as AD_TYPE_TELLALIN whatever
     * isStartCard says.
     */
    private boolean isMraidCard;
    private boolean closed = false;
    /**
     * Kept as a field because the card button listener passes it to OmidManager.recordClick.
     */
    private Ad campaign = null;
    private AdConfig adConfig = null;
    private AdNetworkInfo networkInfo = null;


    public MraidCardFragment() {
        // Required empty public constructor
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only MRAID card presenters are paused and resumed; a WebAdPresenter gets no lifecycle
        // calls here.
        if(adPresenter instanceof MraidCardPresenter)
            adPresenter.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(adPresenter instanceof MraidCardPresenter)
            adPresenter.resume(false);
    }

    @Override
    public void onDestroy() {
        // Skipped once a close was reported; the null check covers a destroy before onCreateView
        // ran.
        if (adPresenter != null && !closed) {
            adPresenter.release();
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Activity activity = getActivity();
        Bundle arguments = getArguments();
        isStartCard = arguments.getBoolean("is_card_type_start");
        isMraidCard = arguments.getBoolean("is_mraid_ad_type_card");

        //get the AD
        campaign = (Ad) getArguments().getSerializable("AD_CAMPAIGN");
        adConfig = (AdConfig) getArguments().getSerializable("AD_CONFIG");
        networkInfo = (AdNetworkInfo) getArguments().getSerializable("AD_NETWORK_INFO");

        // MRAID presenters get 1 for a start card and 2 for an end card; the web ad presenter
        // takes no card flag.
        if (isMraidCard) {
            adPresenter = isStartCard ?
                    new MraidCardPresenter(activity, 1, this, campaign, networkInfo,adConfig) :
                    new MraidCardPresenter(activity, 2, this, campaign, networkInfo,adConfig);
        } else {
            adPresenter = new WebAdPresenter(activity, this, campaign, networkInfo,adConfig);
        }

        // Both presenter kinds must return an MraidAdView, otherwise this cast throws
        // ClassCastException.
        webView = (MraidAdView) adPresenter.getView();
        return webView;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        if (getActivity() == null) return;

        //set orientation
        if(isMraidCard) {
            // Only MRAID end cards unlock orientation; start cards and web ads keep the activity's
            // setting.
            if (!isStartCard) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }

        //init the card presenter
        adPresenter.start();
    }

    @Override
    public void onAdStarted() {

        if (getActivity() == null) return;

        // Chooses the reported type: start card, end card, or AD_TYPE_TELLALIN for a web ad.
        if(isMraidCard) {
            if (isStartCard) {
                ((TellalinAdActivity) getActivity()).onPartStarted(AdType.AD_TYPE_START_CARD);
            } else {
                ((TellalinAdActivity) getActivity()).onPartStarted(AdType.AD_TYPE_END_CARD);
                //Handle click tracking for the card button
                webView.cardButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // This listener replaces the button's previous one, so the OMID click is
                        // recorded first and the presenter's onCardClick then does the card's
                        // click handling.
                        OmidManager.getInstance().recordClick(campaign, false);
                        getPresenter().onCardClick(view);
                    }
                });
            }
        } else {
            ((TellalinAdActivity) getActivity()).onPartStarted(AdType.AD_TYPE_TELLALIN);
        }
    }

    @Override
    public void onAdError() {
    }

    public void releaseAd() {
        adPresenter.release();
    }

    @Override
    public void onAdClosed(boolean backPressed, boolean completed) {

        if (getActivity() == null) return;
        // Repeat closes are dropped after the first report.
        if (closed) return;

        if(isMraidCard) {
            if (isStartCard) {
                ((TellalinAdActivity) getActivity()).onPartClosed(AdType.AD_TYPE_START_CARD, backPressed, completed);
            } else {
                ((TellalinAdActivity) getActivity()).onPartClosed(AdType.AD_TYPE_END_CARD, backPressed, completed);
            }
        } else {
            ((TellalinAdActivity) getActivity()).onPartClosed(AdType.AD_TYPE_TELLALIN, backPressed, completed);
        }

        closed = true;
    }

    /**
     * Passes a permission result to the presenter's permission handler; does nothing if the
     * presenter is not built yet or has no handler.
     */
    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults){
        if(adPresenter!=null){
            if(adPresenter.getPermissionHandler()!=null)
                adPresenter.getPermissionHandler().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Lets the anonymous click listener reach the presenter.
     */
    private BaseAdPresenter getPresenter() {
        return adPresenter;
    }
}
