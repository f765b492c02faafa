package webview;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * A web view that shows an ad's action or overlay content, released when the ad closes.
 */
public class ActionWebView extends WebView {

    public ActionWebView(Context context) {
        super(context);
    }

    /**
     * Stops loading, leaves its parent and frees the page.
     */
    public void release() {
        stopLoading();
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        destroy();
    }
}
