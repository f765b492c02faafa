/*
 * Defines the calls between a part's presenter and its host: building the view, starting, the
 * screen's life (shown, hidden, paused, destroyed) and the user's input.
 */
package app.video;

import android.view.View;

/**
 * A presenter of one part of an ad: it makes the view and reacts to the screen's life and the
 * user's input.
 */
public interface AdPresenter {
    View createView();

    void startAd();

    void onAdShown(boolean fromCache);

    void onAdHidden();

    void onAdPaused();

    void onUserInteraction();

    void onViewClicked(View v);

    void onBackPressed();

    void onViewDestroyed();

    PresenterListener getPresenterListener();

    /**
     * Listens to a presenter on behalf of its host.
     */
    interface PresenterListener {
    }
}
