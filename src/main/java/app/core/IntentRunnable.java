package app.core;

import android.content.ActivityNotFoundException;
import android.content.Intent;

// Starts an activity for an intent built when the task was created.
public final class IntentRunnable implements Runnable {
    public final int kind;
    public final PlayerBridge owner;
    public final Intent intent;

    public IntentRunnable(final PlayerBridge owner, final Intent intent, final int kind) {
        this.kind = kind;
        this.owner = owner;
        this.intent = intent;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        // Every kind starts the intent the same way, so kind has no effect on behavior.
        switch (kind) {
            case 0:
                Intent intent = this.intent;
                PlayerBridge owner = this.owner;
                try {
                    owner.activity.startActivity(intent);
                } catch (ActivityNotFoundException ignored) {}
                break;
            default:
                Intent intent2 = this.intent;
                PlayerBridge owner2 = this.owner;
                try {
                    owner2.activity.startActivity(intent2);
                } catch (ActivityNotFoundException ignored) {}
                break;
        }
    }
}
