package app.core;

import android.view.WindowInsetsController;

public abstract class SystemBars {

    // A swipe shows the system bars only transiently.
    public static void setBarsBehavior(final WindowInsetsController insetsController) {
        // WindowInsetsController exists only from API 30, so callers must check first.
        insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
