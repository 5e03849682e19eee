/*
 * Runnable that runs one of two deferred jobs on a PlayerControls, chosen by action. Action 0
 * commits a pending D-pad seek from the seek bar's current position; any other value hides the
 * message view.
 */
package player;

import android.view.View;
import android.widget.SeekBar;

public final class DelayedAction implements Runnable {
    
    public final int action;
    public final PlayerControls controls;

    public DelayedAction(PlayerControls controls, int action) {
        this.action = action;
        this.controls = controls;
    }

    @Override
    public void run() {
        switch (this.action) {
            case 0: { // commits a pending D-pad seek.
                PlayerControls c = this.controls;
                PlayerHost player = c.host;
                SeekBar seekBar = c.seekBar;
                // Removing any still-posted copy first means a direct call does not leave a second
                // commit to fire later.
                seekBar.removeCallbacks(this);
                // When seekPending is false no seek is pending, so running again does nothing.
                if (c.seekPending) {
                    // Both flags are cleared before seeking. The bar's progress is in seconds, so
                    // a progress of 95 seeks to 95000 ms.
                    c.seekPending = false;
                    c.scrubbing = false;
                    ((VideoPlayerView) player).seekTo(seekBar.getProgress() * 1000L);
                    ((VideoPlayerView) player).scheduleHideControls();
                }
                return;
            }
            default: { // hides the message view.
                this.controls.messageView.setVisibility(View.GONE);
            }
        }
    }
}
