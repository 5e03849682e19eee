/*
 * Click handler that unlocks the shared PlayerControls when mode is 0 and locks them for any other
 * mode value.
 */
package player;

import android.view.View;

// Unlock/lock clicks.
public final class ControlsVisibilityClickListener implements View.OnClickListener {

    public final int mode;
    public final PlayerControls controls;

    public ControlsVisibilityClickListener(PlayerControls controls, int mode) {
        this.mode = mode;
        this.controls = controls;
    }

    @Override
    public void onClick(View view) {
        // Only 0 unlocks, so a mode of 1, 2 or -1 all lock.
        switch (mode) {
            case 0:
                controls.setLocked(false);
                break;
            default:
                controls.setLocked(true);
                break;
        }
    }
}
