/*
 * Links the seek bar to playback. User drags update the position label and seek at once, but a
 * touch scrub sets scrubbing so seeks wait until the finger lifts, then seek once to the final
 * progress. Every user change restarts the controls' auto-hide timer.
 */
package player;

import android.widget.SeekBar;
import android.widget.TextView;

// Seek bar onProgressChanged/onStartTrackingTouch/onStopTrackingTouch. Progress is seconds, not milliseconds.
public final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

    public final PlayerControls controls;
    public final PlayerHost player;

    public SeekBarChangeListener(PlayerControls controls, PlayerHost player) {
        this.controls = controls;
        this.player = player;
    }

    // Seeks right away unless a scrub is in progress.
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes made through setProgress in code arrive with fromUser false and are ignored
        // here, so they never seek.
        if (fromUser) {
            VideoPlayerView s = (VideoPlayerView) player;
            s.scheduleHideControls();
            PlayerControls c = controls;
            TextView positionView = c.positionView;
            positionView.setText(PlayerControls.formatTime(progress * 1000L));
            if (!c.scrubbing) s.seekTo(progress * 1000L);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        controls.scrubbing = true;
        ((VideoPlayerView) player).scheduleHideControls();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Clears scrubbing and seeks once to the final position, e.g. progress 75 seeks to 75000
        // ms.
        controls.scrubbing = false;
        ((VideoPlayerView) player).seekTo(seekBar.getProgress() * 1000L);
        ((VideoPlayerView) player).scheduleHideControls();
    }
}
