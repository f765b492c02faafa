package ad.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.helper.StringUtils;
import app.vast.Tracker;

import assets.ImageResources;
import browser.LinkOpener;

import com.tellalin.sdk.TellalinAdActivity;

import config.AdConfig;
import constants.AdType;
import constants.VideoEvent;

import java.net.URLDecoder;
import java.util.List;

import logging.Logger;
import manager.AdManager;
import ad.model.Ad;
import mraid.HtmlSources;
import network.AdNetworkInfo;
import org.json.JSONObject;
import request.TrackerRequest;
import webview.ActionWebView;
import webview.AdWebChromeClient;

public class VideoAdFragment extends Fragment {

    private ActionWebView webView;
    private AdConfig adConfig;
    private Ad campaign;
    private AdNetworkInfo networkInfo;
    /**
     * Captured in onCreateView and used for the web view, close button, link opening, script
     * posting and tracker requests.
     */
    private Activity hostActivity;
    /**
     * Set by the "skip" event and read on "allAdsCompleted"; never reset.
     */
    private boolean skipped = false;
    /**
     * No code in this class changes it, so addCloseButton always adds the button.
     */
    private boolean showCloseButton = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        hostActivity = getActivity();

        //load ad data from serializable
        loadAdData();

        //set full screen
        getActivity().getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // FULLSCREEN goes on the host window, so it stays after this fragment is gone unless
        // cleared elsewhere.
        getActivity().getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN, android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //create web view
        webView = new ActionWebView(hostActivity);
        // The web view is initialized with the campaign before layout and clients are set.
        webView.initialize(hostActivity, campaign);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParams);
        webView.setBackgroundColor(Color.BLACK);

        return webView;
    }

    @Override
    public void onDestroy() {

        // The null check covers a destroy before onCreateView made the web view.
        if (webView != null) {
            webView.release();
        }

        webView = null;
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //setup web view
        setupWebView();

        //setup IMA
        if (StringUtils.isNotEmpty(HtmlSources.IMA_HTML_SOURCE)) {
            // The campaign's base URL lets the inline page resolve relative resources and gives it
            // that origin.
            webView.loadDataWithBaseURL(
                    campaign.getBaseUrl(), HtmlSources.IMA_HTML_SOURCE,
                    "text/html", "UTF-8", null);
        } else {
            Logger.error("IMA_HTML_SOURCE not found");
            // Without a page source the close is reported as not completed at once; the close
            // button and play tracker still follow.
            notifyAdClosed(false);
        }

        //add close button
        addCloseButton(view);

        //track tracking url
        fireTrackers(VideoEvent.VIDEO_EVENT_PLAY_BUTTON_CLICK.getKey());
    }

    private void loadAdData() {
        // A bad argument type is logged and leaves the fields null.
        try {
            campaign = (Ad) getArguments().getSerializable("AD_CAMPAIGN");
            adConfig = (AdConfig) getArguments().getSerializable("AD_CONFIG");
            networkInfo = (AdNetworkInfo) getArguments().getSerializable("AD_NETWORK_INFO");
        } catch (Throwable e) {
            Logger.printStackTrace(e);
        }
    }

    private void addCloseButton(View view) {

        if (!showCloseButton) return;

        ImageButton closeButton = new ImageButton(hostActivity);
        // Fixed id 1011 for the close button.
        closeButton.setId(1011);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Closing with the button always counts as not completed.
                notifyAdClosed(false);
            }
        });
        closeButton.setImageBitmap(ImageResources.getCloseButtonBitmap());
        closeButton.setScaleType(ImageView.ScaleType.CENTER_CROP);

        ((ViewGroup) view).addView(closeButton);
    }

    private void setupWebView() {

        // The chrome client gets null as its third argument.
        webView.setWebChromeClient(new AdWebChromeClient(hostActivity, campaign, null));

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // After each page load the debug flag is joined in as a JavaScript boolean, e.g.
                // prepareIMA(true); when debug logging is on.
                super.onPageFinished(view, url);

                //prepare IMA for the Ad
                runScript("prepareIMA("
                        + Logger.isDebugEnabled()
                        + ");");
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                // Load errors are only logged; the ad is not closed.
                Logger.warn("webView error: " + error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Bridge URLs are handled inside isBridgeUrl; any other URL opens externally via
                // LinkOpener. Returning true in both cases stops the web view navigating itself.
                if (!isBridgeUrl(url)) {

                    //this will open the url externally
                    Logger.debug("opening link externally: " + url);
                    new LinkOpener(hostActivity).open(url);
                }
                return true;
            }
        });
    }

    public boolean isBridgeUrl(String url) {

        if (StringUtils.isNotEmpty(url) && url.startsWith("pokktbridge://")) {

            int prefixLength = "pokktbridge://".length();
            String bridgeUrl = url.substring(prefixLength);
            // The regex escapes "?"; if "?params=" occurs again, text after the second match is
            // dropped.
            String[] parts = bridgeUrl.split("\\?params=");

            String event = parts[0];
            String params = null;

            try {
                if (parts.length > 1) {
                    params = URLDecoder.decode(parts[1], "UTF-8");
                }
                handleBridgeEvent(event, params);
            } catch (Throwable t) {
                Logger.printStackTrace(t);
            }
            return true;
        }
        return false;
    }

    /**
     * The close trackers and the close report happen only while attached to the expected ad
     * activity. Otherwise nothing is sent.
     *
     * @param completed whether the ad played to its end (not skipped, not failed)
     */
    private void notifyAdClosed(final boolean completed) {

        if (getActivity() != null && getActivity() instanceof TellalinAdActivity) {
            fireTrackers(VideoEvent.VIDEO_EVENT_CLOSE.getKey());
            ((TellalinAdActivity) getActivity()).onPartClosed(AdType.AD_TYPE_TELLALIN, false, completed);
        }
    }

    private void handleBridgeEvent(final String event, String data) {

        // Event names match ignoring case; events other than these two are ignored.
        if ("adEvent".equalsIgnoreCase(event)) {
            handleVideoEvent(data);
        } else if ("wrapperPrepared".equalsIgnoreCase(event)) {
            try {
                //load the ads
                String mediaUrl = campaign.getAdTag();
                // Newlines are removed and JSONObject.quote turns the tag into a JavaScript string
                // literal, e.g. a"b becomes "a\"b", so quotes in the tag cannot end the call
                // early.
                mediaUrl = mediaUrl.replaceAll("\n", "");
                runScript("initIMAWithTag(" + JSONObject.quote(mediaUrl) + ", false" + ")");
            } catch (Exception e) {
                // Any failure here, such as a null ad tag, closes the ad as not completed.
                Logger.printStackTrace(e);
                notifyAdClosed(false);
            }
        }
    }

    private void handleVideoEvent(String videoEvent) {

        Logger.debug("handling video ad event: " + videoEvent);
        // A switch on a null string throws NullPointerException; an adEvent without params ends
        // there, and isBridgeUrl logs it.
        switch (videoEvent) {
            case "loaded":
                runScript("playAd();");
                break;
            case "allAdsCompleted":

                if (getActivity() != null && getActivity() instanceof TellalinAdActivity) {
                    // Completion counts only if no skip was seen; a reward needs both no skip and
                    // adConfig.incent, and then fires the gratification trackers and notifies with
                    // campaign.getVc().
                    notifyAdClosed(!skipped);
                    if (!skipped) {
                        if (adConfig.incent) {
                            fireTrackers(VideoEvent.VIDEO_EVENT_GRATIFICATION.getKey());
                            AdManager.getInstance().getAdNotifier().notifyAdGratified(adConfig, networkInfo, campaign.getVc());
                        }
                    }
                } else
                    return;

                break;
            case "adError":
                // A page error is reported as a failure, then as a not-completed close.
                if (getActivity() != null && getActivity() instanceof TellalinAdActivity) {
                    ((TellalinAdActivity) getActivity()).onPartFailed(AdType.AD_TYPE_TELLALIN);
                    notifyAdClosed(false);
                } else
                    return;

                break;
            case "start":
                if (getActivity() != null && getActivity() instanceof TellalinAdActivity) {
                    ((TellalinAdActivity) getActivity()).onPartStarted(AdType.AD_TYPE_TELLALIN);
                } else
                    return;

                break;
            // Click, quartile, pause, resume and complete events are accepted but do nothing;
            // unknown names are logged.
            case "click":
                break;
            case "skip":

                // The flag is set before the attachment check, so a skip still counts if the
                // activity is gone.
                skipped = true;
                if (getActivity() != null && getActivity() instanceof TellalinAdActivity) {
                    fireTrackers(VideoEvent.VIDEO_EVENT_SKIP.getKey());
                } else
                    return;

                break;
            case "firstquartile":
                break;
            case "midpoint":
                break;
            case "thirdquartile":
                break;
            case "pause":
                break;
            case "resume":
                break;
            case "complete":
                break;
            default:
                Logger.error("unhandled event triggered: " + videoEvent);
                break;
        }
    }

    /**
     * Posted to the UI thread through hostActivity, since WebView calls must run there; the web
     * view is read when the task runs, and the script's result is ignored.
     */
    final void runScript(final String script) {

        //on main thread
        StringUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                getWebView().evaluateJavascript(script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {

                        // No need to do anything with script output.
                    }
                });
            }
        }, hostActivity);
    }

    private void fireTrackers(final String eventName) {
        // Looks up the campaign's tracker list for the event key, skips null trackers and empty
        // URLs, trims each URL and sends one TrackerRequest with the campaign's tracking params. A
        // missing key is only logged.
        if (campaign.getTrackers() != null && campaign.getTrackers().containsKey(eventName)) {
            List<Tracker> trackerList = campaign.getTrackers().get(eventName);

            if (trackerList != null && !trackerList.isEmpty()) {
                for (Tracker tracker : trackerList) {
                    if (tracker != null) {
                        if (StringUtils.isNotEmpty(tracker.getUrl())) {
                            String url = tracker.getUrl().trim();
                            new TrackerRequest(hostActivity.getApplicationContext(), url, campaign.getTrackingParams()).send();
                        }
                    }
                }
            }
        } else
            Logger.debug("no trackers found for " + eventName);
    }

    ActionWebView getWebView() {
        return webView;
    }

    /**
     * Package-level static forwarders give other code in the package access to this fragment's
     * members.
     */
    static Activity getHostActivity(VideoAdFragment videoAdFragment) {
        return videoAdFragment.hostActivity;
    }

    static void closeAd(VideoAdFragment videoAdFragment, boolean completed) {
        videoAdFragment.notifyAdClosed(completed);
    }

    static boolean isBridgeUrl(VideoAdFragment videoAdFragment, String url) {
        return videoAdFragment.isBridgeUrl(url);
    }

    static void executeScript(VideoAdFragment videoAdFragment, final String script) {
        videoAdFragment.runScript(script);
    }
}
