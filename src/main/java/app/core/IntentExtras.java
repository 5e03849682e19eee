package app.core;

import android.content.Intent;

/** Reads the nested intent passed in an intent's EXTRA_INTENT. */
public abstract class IntentExtras {
    public static Object getExtraIntent(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }
}
