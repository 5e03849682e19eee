/*
 * Click handler for the seek-step buttons. Direction 0 moves back by the controls' seekSeconds and
 * any other value moves forward by it, each first restarting the auto-hide timer.
 */
package player;

import android.view.View;

// Seek back and forward buttons
public final class SeekStepClickListener implements View.OnClickListener {

    public final int direction;
    public final PlayerControls controls;
    public final PlayerHost player;

    public SeekStepClickListener(PlayerControls controls, PlayerHost player, int direction) {
        this.direction = direction;
        this.controls = controls;
        this.player = player;
    }

    @Override
    public void onClick(View view) {
        switch (direction) {
            case 0: {
                PlayerControls c = this.controls;
                VideoPlayerView s = (VideoPlayerView) player;
                s.scheduleHideControls();
                // The step is negated for going back, e.g. seekSeconds 10 passes -10.
                s.seekRelative(-c.seekSeconds);
                return;
            }
            default: {
                PlayerControls c = this.controls;
                VideoPlayerView s = (VideoPlayerView) player;
                s.scheduleHideControls();
                // Forward passes seekSeconds unchanged.
                s.seekRelative(c.seekSeconds);
                return;
            }
        }
    }
}
