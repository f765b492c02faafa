/*
 * Builds a black frame that holds the ad's web view full size, a hidden card button at the bottom
 * end and a 40 dp close button at the top end, and it wires the page's link taps, close clicks and
 * permission prompts. A caller constructs the view, calls listen to attach the clients, then calls
 * load. The activity's permission results must be handed to the chrome client that listen returns;
 * only then are the page's pending camera, microphone or location requests answered.
 */
package mraid;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

import ad.model.Ad;
import ad.model.AdUnit;
import ad.model.CampaignAd;
import app.helper.StringUtils;
import app.helper.TestButtonIds;
import app.helper.TestConfig;
import app.video.BaseAdPresenter;
import assets.ImageResources;
import webview.ActionWebView;
import webview.AdWebChromeClient;

/**
 * The view of an HTML part of an ad (an HTML card or a web creative): its page in a web view,
 * a close button, and the card's button, shown only where the presenter wants it.
 */
public class MraidAdView extends FrameLayout {
    /**
     * Public so the presenter can show, hide and reach the parts directly.
     */
    public final ActionWebView webView;
    public final Button cardButton;
    public final ImageButton closeButton;

    public MraidAdView(Activity activity, Ad ad) {
        super(activity);
        setBackgroundColor(Color.BLACK);
        webView = new ActionWebView(activity);
        webView.initialize(activity, ad);
        // Needed for the page's location requests to reach onGeolocationPermissionsShowPrompt at
        // all.
        webView.getSettings().setGeolocationEnabled(true);
        webView.setBackgroundColor(Color.BLACK);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        cardButton = new Button(activity);
        cardButton.setText("Learn More");
        cardButton.setTag("tellalin_tag_card_button");
        cardButton.setContentDescription(TestButtonIds.clickThruButtonTestId);
        // Hidden until the presenter decides to show it.
        cardButton.setVisibility(GONE);
        int margin = StringUtils.dpToPx(activity, 12);
        LayoutParams buttonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
        buttonParams.setMargins(margin, margin, margin, margin);
        addView(cardButton, buttonParams);

        closeButton = new ImageButton(activity);
        closeButton.setImageBitmap(ImageResources.getCloseButtonBitmap());
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setTag("tellalin_tag_card_close");
        addView(closeButton, new LayoutParams(StringUtils.dpToPx(activity, 40), StringUtils.dpToPx(activity, 40), Gravity.TOP | Gravity.END));
    }

    /**
     * Hands the links that the user taps in the page to onLink (the page's own redirects load in
     * it) and the close button's click to onClose; the page's permission requests go through
     * the returned chrome client.
     */
    public PermissionChromeClient listen(Activity activity, Ad ad, final LinkListener onLink, OnClickListener onClose) {
        PermissionChromeClient chromeClient = new PermissionChromeClient(activity, ad);
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Redirects and scripted navigations without a user gesture return false and stay
                // in the page; only tapped links are cancelled here and handed to onLink.
                if (!request.hasGesture()) {
                    return false;
                }
                onLink.onLink(request.getUrl().toString());
                return true;
            }
        });
        closeButton.setOnClickListener(onClose);
        return chromeClient;
    }

    /**
     * Told of a link that the user tapped in the page.
     */
    public interface LinkListener {
        void onLink(String url);
    }

    /**
     * Shows the inline markup when there is some, else the page at url.
     */
    public void load(String html, String url, String baseUrl) {
        // Inline markup takes precedence over url; an empty baseUrl becomes null. With neither
        // markup nor url, nothing is loaded and the previous page stays.
        if (StringUtils.isNotEmpty(html)) {
            webView.loadDataWithBaseURL(StringUtils.isNotEmpty(baseUrl) ? baseUrl : null, html, "text/html", "UTF-8", null);
        } else if (StringUtils.isNotEmpty(url)) {
            webView.loadUrl(url.trim());
        }
    }

    /**
     * The chrome client of the page: when the page asks for the camera or microphone
     * (TestConfig.capturePermissionRequestCode) or the location
     * (TestConfig.locationPermissionRequestCode) and the app lacks them, it asks the user, if the
     * ad allows asking, and answers the page with the result once the activity hands it on.
     */
    public static class PermissionChromeClient extends AdWebChromeClient implements BaseAdPresenter.PermissionHandler {
        private final Activity activity;
        private final boolean askAllowed;
        private PermissionRequest pendingRequest;
        private GeolocationPermissions.Callback pendingLocation;
        private String pendingOrigin;

        public PermissionChromeClient(Activity activity, Ad ad) {
            // Nothing in this class replaces the null third argument; only the super constructor
            // receives it.
            super(activity, ad, null);
            this.activity = activity;
            // Campaign ads and VAST-backed ad units carry their own flag; any other ad may ask.
            if (ad instanceof CampaignAd) {
                askAllowed = ((CampaignAd) ad).shouldAskPermission;
            } else if (ad instanceof AdUnit && ((AdUnit) ad).getVastAd() != null) {
                askAllowed = ((AdUnit) ad).getVastAd().shouldAskPermission;
            } else {
                askAllowed = true;
            }
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            List<String> permissions = new ArrayList<>();
            // Any resource other than camera or microphone denies the whole request at once, even
            // if the other resources could have been granted.
            for (String resource : request.getResources()) {
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                    permissions.add(Manifest.permission.CAMERA);
                } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                    permissions.add(Manifest.permission.RECORD_AUDIO);
                } else {
                    request.deny();
                    return;
                }
            }
            String[] missing = missing(permissions);
            if (missing.length == 0) {
                request.grant(request.getResources());
            } else if (!askAllowed) {
                request.deny();
            } else {
                // Answered later in onRequestPermissionsResult when the activity forwards the
                // result with this request code.
                pendingRequest = request;
                activity.requestPermissions(missing, TestConfig.capturePermissionRequestCode);
            }
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            List<String> permissions = new ArrayList<>();
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            String[] missing = missing(permissions);
            // With the permission present, the page gets true; without it and without leave to
            // ask, it gets false. The last argument false keeps the answer from being remembered
            // for the origin.
            if (missing.length == 0 || !askAllowed) {
                callback.invoke(origin, missing.length == 0, false);
            } else {
                pendingOrigin = origin;
                pendingLocation = callback;
                activity.requestPermissions(missing, TestConfig.locationPermissionRequestCode);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // A null or empty result array, as when the request is interrupted, counts as denied;
            // otherwise every entry must be granted, e.g. camera granted but microphone denied
            // denies the page's request.
            boolean granted = grantResults != null && grantResults.length > 0;
            if (granted) {
                for (int result : grantResults) {
                    granted &= result == PackageManager.PERMISSION_GRANTED;
                }
            }
            // A result with another request code, or with nothing pending for its code, is
            // ignored.
            if (requestCode == TestConfig.capturePermissionRequestCode && pendingRequest != null) {
                if (granted) {
                    pendingRequest.grant(pendingRequest.getResources());
                } else {
                    pendingRequest.deny();
                }
                pendingRequest = null;
            } else if (requestCode == TestConfig.locationPermissionRequestCode && pendingLocation != null) {
                pendingLocation.invoke(pendingOrigin, granted, false);
                pendingLocation = null;
            }
        }

        /**
         * Keeps the given order and returns an empty array when everything is held;
         * checkSelfPermission and requestPermissions on Activity need API 23 or later.
         */
        private String[] missing(List<String> permissions) {
            List<String> missing = new ArrayList<>();
            for (String permission : permissions) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            return missing.toArray(new String[0]);
        }
    }
}
