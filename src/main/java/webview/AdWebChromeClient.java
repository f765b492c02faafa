package webview;

import android.app.Activity;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import ad.model.Ad;
import app.video.VpaidAdPresenter;
import logging.Logger;

/**
 * The chrome client of the ad pages: logs the page's console and shows a loader while the page
 * loads (the given loader view, or the VPAID presenter's).
 */
public class AdWebChromeClient extends WebChromeClient {
    private final Activity activity;
    private final Ad ad;
    private final View loader;
    private final VpaidAdPresenter presenter;

    public AdWebChromeClient(Activity activity, Ad ad, View loader) {
        this.activity = activity;
        this.ad = ad;
        this.loader = loader;
        this.presenter = null;
    }

    public AdWebChromeClient(Activity activity, VpaidAdPresenter presenter) {
        this.activity = activity;
        this.ad = presenter.getCampaign();
        this.loader = null;
        this.presenter = presenter;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage message) {
        Logger.debug("ad page " + (ad != null ? ad.getOfferId() : "") + ": " + message.message());
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        boolean loading = progress < 100 && !activity.isFinishing();
        if (loader != null) {
            loader.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
        if (presenter != null) {
            presenter.showLoader(loading);
        }
    }
}
