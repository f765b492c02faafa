/*
 * Keeps a numeric state and its matching bitmap in step, and turns each click into an action
 * number for one optional listener. setState is the only path that changes the state. The
 * constructor calls it with 2, so the listener always receives the action that belongs to the
 * image on screen.
 */
package widget;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import assets.ImageResources;

/**
 * The on-screen play/pause button. State 1 (playing) shows the pause image and a click asks for
 * action 1 (pause); state 2 (paused, the first state) shows the play image and asks for action 2
 * (resume); state 3 (ended) shows the replay image and asks for action 3 (replay).
 */
public class PlayButton extends ImageView {

    /**
     * Told which action a click on the button asks for: 1 pause, 2 resume, 3 replay.
     */
    public interface PlaybackControlListener {
        void onAction(int action);
    }

    /**
     * Holds whatever setState last received; no range is enforced.
     */
    private int state;
    private PlaybackControlListener playbackControl;

    public PlayButton(Context context) {
        super(context);
        setState(2);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playbackControl != null) {
                    // Any state other than 1 or 2, such as 0 or 3, asks for action 3.
                    playbackControl.onAction(state == 1 ? 1 : state == 2 ? 2 : 3);
                }
            }
        });
    }

    public void setState(int state) {
        this.state = state;
        setImageBitmap(state == 1 ? ImageResources.getPauseBitmap()
                : state == 2 ? ImageResources.getPlayBitmap() : ImageResources.getReplayBitmap());
    }

    public void setPlaybackControl(PlaybackControlListener listener) {
        this.playbackControl = listener;
    }
}
