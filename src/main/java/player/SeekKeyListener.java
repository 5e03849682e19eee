package player;

import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

// D-pad seek: left/right moves the seek bar and holding a key speeds it up. The seek is
// committed 900 ms after the last press or when the key is released.
public final class SeekKeyListener implements View.OnKeyListener {

    public final PlayerControls controls;
    public final PlayerHost player;

    public SeekKeyListener(PlayerControls controls, PlayerHost player) {
        this.controls = controls;
        this.player = player;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) { // Handles Left and right d-pad
        PlayerControls c = controls;
        DelayedAction delayedAction = c.commitSeekTask;
        SeekBar scrub = c.seekBar;

        if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
        // With no known duration the key is consumed but nothing moves, so focus stays on the bar.
        if (c.duration <= 0) return true;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int n = event.getRepeatCount();
            // Holding the key speeds it up: 10 repeats triple the step and 30 give six times it.
            // With seekSeconds 10 the steps are 10, 30 and 60 s.
            int multiplier = n >= 30 ? 6 : n >= 10 ? 3 : 1;
            int step = c.seekSeconds * multiplier;
            int target = scrub.getProgress() + (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -step : step);
            // Clamped to the bar's range 0..max.
            target = Math.max(0, Math.min(target, scrub.getMax()));
            // seekPending marks a pending commit for DelayedAction; scrubbing holds off immediate
            // seeks.
            c.scrubbing = true;
            c.seekPending = true;
            scrub.setProgress(target);
            c.positionView.setText(PlayerControls.formatTime(target * 1000L));
            ((VideoPlayerView) player).scheduleHideControls();
            // Posting again restarts the 900 ms countdown on every press.
            scrub.removeCallbacks(delayedAction);
            scrub.postDelayed(delayedAction, 900);
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            // Releasing the key commits the seek at once.
            delayedAction.run();
        }
        return true; // only D-pad left/right
    }
}
