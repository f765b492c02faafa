/*
 * Hands a link to the system as an ACTION_VIEW intent.
 */
package browser;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.helper.StringUtils;
import logging.Logger;

/**
 * Opens a link outside the SDK, in whatever app views it (usually the browser).
 */
public class LinkOpener {
    private final Context context;

    public LinkOpener(Context context) {
        this.context = context;
    }

    /**
     * Returns false when the url is empty or no app could take it.
     */
    public boolean open(String url) {
        if (!StringUtils.isNotEmpty(url)) {
            Logger.warn("No link to open");
            return false;
        }
        // The url is trimmed before parsing. The result is whatever StringUtils.startActivity
        // reports for the launch.
        return StringUtils.startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim())));
    }
}
