/*
 * Receives the status broadcast from a package-installer session for an app update. A request for
 * user confirmation starts the installer's confirmation screen. Every other status, and any
 * failure to show that screen, is reported through UpdateInstaller.reportInstallResult.
 */
package space.ralrolio.tv;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import app.core.IntentExtras;
import app.core.UpdateInstaller;

public final class UpdateResultReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context c, Intent i) {
        // A broadcast with no status extra counts as a failure.
        int status = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // From Android 13 the nested confirmation intent is read through IntentExtras; older
            // versions use the untyped getter.
            Intent confirm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? (Intent) IntentExtras.getExtraIntent(i) : i.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm == null) {
                UpdateInstaller.reportInstallResult(PackageInstaller.STATUS_FAILURE,
                        "the installer didn't ask to confirm");
                return;
            }
            // A receiver has no activity task, so the new-task flag is needed to start an activity
            // from this context.
            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                c.startActivity(confirm);
            } catch (ActivityNotFoundException e) {
                UpdateInstaller.reportInstallResult(PackageInstaller.STATUS_FAILURE,
                        "no installer screen was found");
            }
            return;
        }
        UpdateInstaller.reportInstallResult(status, i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
    }
}
