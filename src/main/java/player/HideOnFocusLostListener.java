package player;

import android.view.View;

public final class HideOnFocusLostListener implements View.OnFocusChangeListener {

    public final PlayerControls controls;

    public HideOnFocusLostListener(PlayerControls controls) {
        this.controls = controls;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            // Losing focus runs commitSeekTask, the same task SeekKeyListener runs when the key
            // is released.
            controls.commitSeekTask.run();
        }
    }
}
