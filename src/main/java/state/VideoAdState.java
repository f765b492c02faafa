package state;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * Follows a playing video ad: the last position the player reported, and interruptions of the
 * host activity (paused) or of the ad's screen (taken off the window), during which it asks its
 * listener to pause, and after which it asks it to resume.
 */
public class VideoAdState {

    /**
     * Told what the state asks of the video and what it notices.
     */
    public interface Listener {
        void onResumeRequested();

        void onPauseRequested();

        /** The player reported the same position twice while playing: the video stalls. */
        void onIdle();

        void onWarning(String message);

        void onInfo(String message);

        void onFailure(String message);
    }

    private View screenLayout;
    private Listener listener;
    private Activity activity;
    private boolean interrupted;
    private int position = -1;

    private final Application.ActivityLifecycleCallbacks lifecycle = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityPaused(Activity a) {
            if (a == activity) {
                interrupt();
            }
        }

        @Override
        public void onActivityResumed(Activity a) {
            if (a == activity && interrupted) {
                interrupted = false;
                if (listener != null) {
                    listener.onResumeRequested();
                }
            }
        }

        @Override
        public void onActivityDestroyed(Activity a) {
            if (a == activity) {
                release();
            }
        }

        @Override
        public void onActivityCreated(Activity a, Bundle b) {
        }

        @Override
        public void onActivityStarted(Activity a) {
        }

        @Override
        public void onActivityStopped(Activity a) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity a, Bundle b) {
        }
    };

    public void setScreenLayout(View screenLayout) {
        this.screenLayout = screenLayout;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Starts following the activity that shows the ad, and the screen layout leaving its window.
     * Without an activity interruptions cannot be followed, which the listener hears as a
     * warning; without a context it fails. The video data is only reported as info; this plain
     * state sends no tracking of its own, so it does not read the tracking parameters.
     */
    public void init(Context context, Object videoData, Object trackingParams) {
        if (context == null) {
            if (listener != null) {
                listener.onFailure("No context for the video state");
            }
            return;
        }
        if (!(context instanceof Activity)) {
            if (listener != null) {
                listener.onWarning("Not an activity, interruptions are not followed");
            }
            return;
        }
        if (listener != null && videoData != null) {
            listener.onInfo("Video data: " + videoData);
        }
        activity = (Activity) context;
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycle);
        if (screenLayout != null) {
            screenLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    interrupt();
                    release();
                }
            });
        }
    }

    /**
     * Records the position in ms that the player reported while playing; the same position
     * twice in a row tells the listener the video is idle.
     */
    public void updatePosition(int position) {
        if (position == this.position && listener != null) {
            listener.onIdle();
        }
        this.position = position;
    }

    public boolean isInterrupted() {
        return interrupted;
    }

    private void interrupt() {
        if (!interrupted) {
            interrupted = true;
            if (listener != null) {
                listener.onPauseRequested();
            }
        }
    }

    private void release() {
        if (activity != null) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycle);
            activity = null;
        }
    }
}
