/*
 * Adds or clears FLAG_KEEP_SCREEN_ON on the bridge activity's window, as chosen by keepScreenOn,
 * as a Runnable for posting to the UI thread.
 */
package app.core;

import android.app.Activity;
import android.view.WindowManager;

// Sets or clears FLAG_KEEP_SCREEN_ON on the activity's window.
public final class WindowFlagRunnable implements Runnable {
    public final PlayerBridge bridge;
    public final boolean keepScreenOn;

    public WindowFlagRunnable(final PlayerBridge bridge, final boolean keepScreenOn) {
        this.bridge = bridge;
        this.keepScreenOn = keepScreenOn;
    }

    @Override
    public final void run() {
        Activity activity = this.bridge.activity;
        if (this.keepScreenOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Returning here skips the clear below, so each run does exactly one of add or clear.
            return;
        }
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
