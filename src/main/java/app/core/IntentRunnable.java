/*
 * Starts an intent that was fully built beforehand, from the owner's activity, and quietly drops
 * ActivityNotFoundException when no app handles it.
 */
package app.core;

import android.content.ActivityNotFoundException;
import android.content.Intent;

// Starts an activity for an intent built when the task was created.
public final class IntentRunnable implements Runnable {
    public final int kind;
    public final PlayerBridge owner;
    public final Intent intent;

    /**
     * run only starts the intent, so its flags and extras must be set before construction.
     */
    public IntentRunnable(final PlayerBridge owner, final Intent intent, final int kind) {
        this.kind = kind;
        this.owner = owner;
        this.intent = intent;
    }

    @Override
    public final void run() {
        // Kind 0 and every other value reach the same startActivity call.
        switch (kind) {
            case 0:
                try {
                    owner.activity.startActivity(intent);
                } catch (ActivityNotFoundException ignored) {}
                break;
            default:
                try {
                    owner.activity.startActivity(intent);
                } catch (ActivityNotFoundException ignored) {}
                break;
        }
    }
}
