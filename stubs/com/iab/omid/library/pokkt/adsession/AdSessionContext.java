/*
 * Keeps the partner plus either the OM script and a copied verification list or a web view;
 * contentUrl and customReferenceData are ignored here, whereas the Open Measurement SDK keeps both
 * in the context.
 */
package com.iab.omid.library.pokkt.adsession;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Open Measurement SDK's AdSessionContext (not served by any registry): what a
 * session measures, either a native ad with the OM service script and its verification scripts,
 * or an HTML ad whose web view runs OM itself.
 */
public final class AdSessionContext {
    private final Partner partner;
    private final WebView webView;
    private final String omidJsScriptContent;
    private final List<VerificationScriptResource> verificationScriptResources;

    private AdSessionContext(Partner partner, WebView webView, String omidJsScriptContent,
            List<VerificationScriptResource> verificationScriptResources) {
        this.partner = partner;
        this.webView = webView;
        this.omidJsScriptContent = omidJsScriptContent;
        this.verificationScriptResources = verificationScriptResources;
    }

    public static AdSessionContext createNativeAdSessionContext(Partner partner, String omidJsScriptContent,
            List<VerificationScriptResource> verificationScriptResources, String contentUrl,
            String customReferenceData) {
        if (partner == null || omidJsScriptContent == null || omidJsScriptContent.isEmpty()
                || verificationScriptResources == null) {
            throw new IllegalArgumentException("Partner, OM SDK script and verification resources are required");
        }
        return new AdSessionContext(partner, null, omidJsScriptContent,
                new ArrayList<>(verificationScriptResources));
    }

    public static AdSessionContext createHtmlAdSessionContext(Partner partner, WebView webView,
            String contentUrl, String customReferenceData) {
        if (partner == null || webView == null) {
            throw new IllegalArgumentException("Partner and web view are required");
        }
        return new AdSessionContext(partner, webView, null, new ArrayList<VerificationScriptResource>());
    }
}
