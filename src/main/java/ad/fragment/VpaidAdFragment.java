package ad.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.helper.StringUtils;
import app.video.AdCallback;
import app.video.VpaidAdPresenter;

import com.tellalin.sdk.TellalinAdActivity;

import config.AdConfig;
import constants.AdType;

import java.net.URLDecoder;

import logging.Logger;
import measurement.OmidManager;
import ad.model.Ad;
import network.AdNetworkInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import verification.OmidVendor;
import webview.AdWebChromeClient;

/**
 * Fragment for holding the {@link VpaidAdPresenter}.
 */

public class VpaidAdFragment extends Fragment implements AdCallback {

    private VpaidAdPresenter adPresenter;
    /**
     * Defaults to false; set after the first close report.
     */
    private boolean closed;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Activity activity = getActivity();
        getActivity().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        getActivity().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Ad ad = (Ad) getArguments().getSerializable("AD_CAMPAIGN");
        AdConfig adConfig = (AdConfig) getArguments().getSerializable("AD_CONFIG");
        AdNetworkInfo adNetworkInfo = (AdNetworkInfo) getArguments().getSerializable("AD_NETWORK_INFO");

        // The presenter gets this fragment as its AdCallback.
        adPresenter = new VpaidAdPresenter(activity,
                this,
                ad,
                adNetworkInfo,
                adConfig);

        return adPresenter.getView();
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Clients are installed before start and loadVpaid, so the first page load and its bridge
        // URLs go through them.
        setupVpaidWebView();

        adPresenter.start();
        adPresenter.loadVpaid();
    }

    @Override
    public void onAdStarted() {

        // The cast assumes the host is a TellalinAdActivity; only a missing activity is checked.
        if (getActivity() == null) return;
        ((TellalinAdActivity) getActivity()).onPartStarted(AdType.AD_TYPE_TELLALIN);
    }

    @Override
    public void onAdError() {
    }

    @Override
    public void onAdClosed(boolean backPressed, boolean completed) {
        if (getActivity() == null) return;
        // Repeat closes are dropped after the first report.
        if (closed) return;

        ((TellalinAdActivity) getActivity()).onPartClosed(AdType.AD_TYPE_TELLALIN, backPressed, completed);
        closed = true;
    }

    private void setupVpaidWebView() {
        adPresenter.vpaidView.getWebViewVPAID().setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The loader is hidden as soon as any page begins loading.
                getPresenter().showLoader(false);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.debug("Handle VPAID click url" + url);
                // An empty or null URL returns false and lets the web view load it.
                if (!StringUtils.isNotEmpty(url)) return false;

                if (handleBridgeUrlForClient(url, view)) return true;

                // A non-bridge URL is opened by the presenter as a click, and the page is told
                // through adInteraction().
                getPresenter().openClickUrl(url);
                getPresenter().executeJavascript("adInteraction()");
                return true;
            }
        });

        // The chrome client is given the presenter.
        adPresenter.vpaidView.getWebViewVPAID().setWebChromeClient(new AdWebChromeClient(getActivity(), adPresenter));
    }

    public void releaseAd() {
        adPresenter.release();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after creation.
        adPresenter.executeJavascript("resumeAd()");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pause goes to the page only; onResume tells it to resume.
        adPresenter.executeJavascript("pauseAd()");
    }

    @Override
    public void onDestroy() {

        // The web view is released even after a close; only the presenter's release depends on the
        // closed flag.
        if(adPresenter != null
                && adPresenter.vpaidView != null
                && adPresenter.vpaidView.getWebViewVPAID() != null) {
            adPresenter.vpaidView.getWebViewVPAID().release();
        }

        if (!closed && adPresenter != null) {
            adPresenter.release();
        }
        super.onDestroy();
    }

    private boolean handleBridgeUrlForClient(String url, WebView webView) {

        if (StringUtils.isNotEmpty(url) && url.startsWith("pokktbridge://")) {

            int prefixLength = "pokktbridge://".length();
            String bridgeUrl = url.substring(prefixLength);
            String[] parts = bridgeUrl.split("\\?params=");

            String event = parts[0];
            String params = null;

            try {
                if (parts.length > 1) {
                    params = URLDecoder.decode(parts[1], "UTF-8");
                }
                handleBridgeEvent(event, params, webView);
            } catch (Throwable t) {
                Logger.printStackTrace(t);
            }
            return true;
        }
        return false;
    }

    private JSONObject buildOmidConfig() {

        // Returns null when the campaign has no verification resources, which makes the caller
        // play at once.
        Ad ad = adPresenter.getCampaign();
        if (ad.getVerificationResources() == null || ad.getVerificationResources().size() < 1) {
            return null;
        }

        final String omid_sdk_version = "1.4.2-iab3703";
        final String partner_name = "Tellalin";
        final String partner_version = "8.2.0";
        final JSONObject omidConfig = new JSONObject();

        try {
            omidConfig.put("omid_sdk_version", omid_sdk_version);
            omidConfig.put("partner_name", partner_name);
            omidConfig.put("partner_version", partner_version);

            JSONArray vendorsArray = new JSONArray();
            // Null vendors and vendors with an empty script URL are left out, and putOpt skips
            // null values. E.g. three vendors, one null and one without a URL, give a vendors
            // array of one; if all are filtered the config is still returned with an empty array.
            for (final OmidVendor vendor : ad.getVerificationResources()) {
                if(vendor != null) {
                    JSONObject vendorJson = new JSONObject();
                    if (StringUtils.isNotEmpty(vendor.getJavascriptResourceUrl())) {
                        vendorJson.putOpt("vendorKey", vendor.getVendorKey());
                        vendorJson.putOpt("javascriptResourceUrl", vendor.getJavascriptResourceUrl());
                        vendorJson.putOpt("verificationParameters", vendor.getVerificationParameters());
                        vendorsArray.put(vendorJson);
                    }
                }
            }
            omidConfig.put("vendors", vendorsArray);
        } catch(Throwable t) {
            Logger.printStackTrace(t);
            // Any error while building also returns null, so playback starts without OMID.
            return null;
        }
        return omidConfig;
    }

    private void handleBridgeEvent(String event, String params, WebView webView) {

        if ("vjsPlayerReady".equalsIgnoreCase(event)) {
            JSONObject omidConfig = buildOmidConfig();
            if (omidConfig == null) {
                getPresenter().executeJavascript("playAd()");
            } else {
                // The session is tied to this web view and the presenter's sub views before the
                // page is told to init; the page's later omWrapperReady or omWrapperFailed event
                // leads to playAd.
                OmidManager.getInstance().startSession(adPresenter.getCampaign(),
                        webView,
                        adPresenter.vpaidView.getSubViews());
                getPresenter().executeJavascript("initOMIDSession(" + omidConfig.toString() + ")");
            }
        } else if ("omWrapperReady".equalsIgnoreCase(event)) {
            OmidManager.getInstance().onWrapperReady(adPresenter.getCampaign());
            getPresenter().executeJavascript("playAd()");
        } else if ("omWrapperFailed".equalsIgnoreCase(event)) {
            // A failed wrapper still plays, but without onWrapperReady.
            getPresenter().executeJavascript("playAd()");
        } else if ("adStarted".equalsIgnoreCase(event)) {
            //track the impression and other events
            getPresenter().onVideoStarted();
        } else if ("adSkipped".equalsIgnoreCase(event)) {
            // A skip ends the ad through finishAd with both flags false; params are not used by
            // any event here.
            getPresenter().finishAd(false, false);
        }
    }

    private VpaidAdPresenter getPresenter() {
        return adPresenter;
    }

    /**
     * Package-level static forwarders to the private bridge handler and presenter getter.
     */
    static boolean handleBridgeUrlForClient(VpaidAdFragment vpaidAdFragment, String bridgeUrl, WebView webView) {
        return vpaidAdFragment.handleBridgeUrlForClient(bridgeUrl, webView);
    }

    static VpaidAdPresenter getPresenter(VpaidAdFragment vpaidAdFragment) {
        return vpaidAdFragment.getPresenter();
    }
}
