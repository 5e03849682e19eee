package app.core;

import android.app.Activity;
import android.view.WindowManager;

// Sets or clears FLAG_KEEP_SCREEN_ON on the activity's window.
public final class WindowFlagRunnable implements Runnable {
    public final PlayerBridge presenter;
    public final boolean fullscreen;

    public WindowFlagRunnable(final PlayerBridge presenter, final boolean fullscreen) {
        this.presenter = presenter;
        this.fullscreen = fullscreen;
    }

    @Override
    public final void run() {
        Activity activity = this.presenter.activity;
        // true keeps the screen on during playback. false lets it time out again. Repeating either
        // call changes nothing.
        if (this.fullscreen) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            return;
        }
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
