/*
 * Runs one of two deferred actions chosen by kind, casting target to the type that action needs.
 * Kind 0 opens settings where the app can be allowed to install packages; any other kind hides the
 * player's controls layer.
 */
package app.core;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import player.PlayerControls;

public final class SettingsOpener implements Runnable {
  @Override
  public void run() {
    switch (this.kind) {
      case 0: {
        final UpdateInstaller manager = (UpdateInstaller) this.target;
        final Context context = manager.activity;
        // The package: URI opens that screen for this app; if nothing handles it, general security
        // settings are tried, and a failure there is ignored.
        final Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
            Uri.parse("package:" + context.getPackageName()));
        try {
          context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
          // Fall back to the general security settings
          try {
            context.startActivity(new Intent("android.settings.SECURITY_SETTINGS"));
          } catch (ActivityNotFoundException ignored) {
          }
        }
        return;
      }
      default:
        ((PlayerControls) this.target).controlsLayer.setVisibility(View.GONE);
        return;
    }
  }

  public final int kind;
  public final Object target;

  public SettingsOpener(final Object target, final int kind) {
    this.kind = kind;
    this.target = target;
  }

}
