/*
 * Vets a downloaded update, installs it and publishes its progress. verifyUpdate compares the
 * APK's package name, version code and signer set with the installed app. installUpdate takes the
 * file in downloadedFile, streams it into a full-install PackageInstaller session and commits it.
 * The outcome comes back by broadcast, and reportInstallResult maps its code to a status. In this
 * class the state, progress and errorMessage triple is written only through setStatus, and
 * downloadedFile is read under the same lock. Results for the page are small JSON objects from
 * buildResultJson. setFullscreen is a separate window helper.
 */
package app.core;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import display.DisplayCutoutCompat;
import space.ralrolio.tv.MainActivity;
import space.ralrolio.tv.UpdateResultReceiver;

// The in-app updater: checks a downloaded APK, hands it to PackageInstaller through a session and keeps the status the page polls. The status fields are guarded by `lock`.
public final class UpdateInstaller {
    /**
     * Set as the status intent's action, so the result broadcasts for every session carry this one
     * action.
     */
    private static final String INSTALL_ACTION = "space.ralrolio.tv.UPDATE_RESULT";

    // Update status the page polls.
    public static String state = "idle";
    /**
     * A fraction kept within 0 to 1 by setStatus; every status this class sets passes 1.
     */
    public static double progress;
    /**
     * Null for "done" and "installing", otherwise the text shown to the user.
     */
    public static String errorMessage;
    /**
     * Not assigned in this class; installUpdate refuses when it is null or not a regular file.
     */
    public static File downloadedFile;
    /**
     * Readers should take this lock too, so they see state, progress and errorMessage from the
     * same setStatus call.
     */
    public static final Object lock = new Object();

    public final MainActivity activity;

    public UpdateInstaller(final MainActivity activity) {
        this.activity = activity;
    }

    // Lowercase hex. Locale.ROOT keeps the digits ASCII.
    public static String toHex(final byte[] bytes) {
        // Each byte gives exactly two characters, so the capacity is twice the length.
        final StringBuilder sb = new StringBuilder(bytes.length * 2);
        // %02x prints a byte as unsigned: -1 gives "ff" and 10 gives "0a".
        for (final byte b : bytes) sb.append(String.format(Locale.ROOT, "%02x", b));
        return sb.toString();
    }

    // Map a PackageInstaller result code to the status the page polls.
    public static void reportInstallResult(final int code, final String anyMessage) {
        if (code == PackageInstaller.STATUS_SUCCESS) {
            setStatus("done", 1, null);
        } else if (code == PackageInstaller.STATUS_FAILURE_ABORTED) {
            // Aborting goes back to "ready" instead of "error", so the same download can be
            // installed again.
            setStatus("ready", 1, "The install was cancelled. Choose Install update to try again."); // offer a retry
        } else {
            // A null or empty message gives ".", while "disk full" gives ": disk full", producing
            // "The update couldn't be installed: disk full".
            final String detail = (anyMessage == null || anyMessage.isEmpty()) ? "." : (": " + anyMessage);
            setStatus("error", 1, "The update couldn't be installed" + detail);
        }
    }

    // {"ok": ..., "error": ...} as returned to the page.
    public static String buildResultJson(final String error, final boolean ok) {
        final JSONObject j = new JSONObject();
        try {
            j.put("ok", ok);
            // The key is left out when error is null, so a success gives {"ok":true}.
            if (error != null) j.put("error", error);
        } catch (final JSONException ignored) {}
        return j.toString();
    }

    public static void setStatus(final String s, final double p, final String err) {
        synchronized (lock) {
            state = s;
            // Clamped: 1.5 is stored as 1 and -0.2 as 0.
            progress = Math.max(0, Math.min(1, p));
            errorMessage = err;
        }
    }

    // The signer certificates of a package, as char strings.
    public static HashSet<String> getSignatures(final PackageInfo pi) {
        final Signature[] sigs;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Without signingInfo sigs stays null, and the returned set is empty.
            sigs = (pi.signingInfo != null) ? pi.signingInfo.getApkContentsSigners() : null;
        } else {
            @SuppressWarnings("deprecation")
            final Signature[] legacy = pi.signatures;
            sigs = legacy;
        }
        final HashSet<String> result = new HashSet<>();
        // Certificates are compared by their text form; duplicate signers collapse into one entry.
        if (sigs != null) for (final Signature sig : sigs) result.add(sig.toCharsString());
        return result;
    }

    // Rejects a downloaded APK that isn't a newer build of this app signed with the same certificates.
    public void verifyUpdate(final File file) throws IOException {
        final Context context = activity;
        final PackageManager pm = context.getPackageManager();
        final String packageName = context.getPackageName();
        final int sdk = Build.VERSION.SDK_INT;
        // The flag must match the field getSignatures reads: GET_SIGNING_CERTIFICATES fills
        // signingInfo, GET_SIGNATURES fills signatures.
        final int flags = (sdk >= Build.VERSION_CODES.P) ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        // Null when the file can't be parsed as an APK.
        final PackageInfo downloaded = pm.getPackageArchiveInfo(file.getPath(), flags);
        if (downloaded == null) {
            throw new IOException("The download isn't a valid Android app.");
        }
        if (!packageName.equals(downloaded.packageName)) {
            throw new IOException("The download isn't Streamly.");
        }
        final PackageInfo installed;
        try {
            installed = pm.getPackageInfo(packageName, flags);
        } catch (final PackageManager.NameNotFoundException e) {
            throw new IOException("Couldn't read the installed app.");
        }
        // Strictly newer only: with 42 installed, a download of 42 is rejected and 43 passes.
        // Before P the int versionCode is compared.
        if ((sdk >= Build.VERSION_CODES.P ? downloaded.getLongVersionCode() : downloaded.versionCode)
                <= (sdk >= Build.VERSION_CODES.P ? installed.getLongVersionCode() : installed.versionCode)) {
            throw new IOException("You already have this version or a newer one.");
        }
        final HashSet<String> downloadedSigners = getSignatures(downloaded);
        final HashSet<String> installedSigners = getSignatures(installed);
        // The sets must match exactly, so one extra or missing signer fails. The isEmpty checks
        // stop two empty sets from counting as a match.
        if (downloadedSigners.isEmpty() || installedSigners.isEmpty() || !downloadedSigners.equals(installedSigners)) {
            throw new IOException("The download isn't signed like this app, so it can't update it.");
        }
    }

    // Stream the downloaded APK into a PackageInstaller session and commit it; the result arrives at UpdateResultReceiver.
    public String installUpdate() {
        final File src;
        synchronized (lock) {
            // Only the reference is copied under the lock, so the file I/O below runs without
            // holding it.
            src = downloadedFile;
        }
        if (src == null || !src.isFile()) {
            return buildResultJson("Download the update first.", false);
        }
        final PackageManager pm = activity.getPackageManager();
        // From O on, the user must allow installs from this app. Without that, the status becomes
        // "needs-permission" and SettingsOpener kind 0 is posted to the UI thread, with no session
        // created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !pm.canRequestPackageInstalls()) {
            final String msg = "Allow Streamly to install apps (turn it on in the screen that opened), then choose Install update.";
            setStatus("needs-permission", 1, msg);
            activity.runOnUiThread(new SettingsOpener(this, 0));
            return buildResultJson(msg, false);
        }
        // Set before any session exists, so a failure below replaces it with "error".
        setStatus("installing", 1, null);
        try {
            final PackageInstaller installer = pm.getPackageInstaller();
            final PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(activity.getPackageName());
            final int sessionId = installer.createSession(params);
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (InputStream in = new FileInputStream(src);
                     OutputStream out = session.openWrite("streamly.apk", 0, src.length())) {
                    final byte[] buf = new byte[64 * 1024];
                    // Copies in 64 KiB chunks; fsync before the streams close makes the written
                    // bytes durable before commit.
                    for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
                    session.fsync(out);
                }
                // The install result is broadcast to UpdateResultReceiver; on S+ the PendingIntent must be mutable so the installer can fill in its extras.
                final Intent statusIntent = new Intent(activity, UpdateResultReceiver.class).setAction(INSTALL_ACTION);
                final int piFlags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                        : PendingIntent.FLAG_UPDATE_CURRENT;
                // The session id as the request code gives each session its own PendingIntent.
                final PendingIntent pi = PendingIntent.getBroadcast(activity, sessionId, statusIntent, piFlags);
                // commit returns at once; the final outcome reaches the receiver later.
                session.commit(pi.getIntentSender());
            } catch (final Exception e) {
                // A session that fails before its commit is abandoned, not left staged with partial data.
                installer.abandonSession(sessionId);
                // Rethrown so the outer catch records the "error" status.
                throw e;
            }
            // ok means the session was committed, not that the update is installed.
            return buildResultJson(null, true);
        } catch (final Exception e) {
            // A message "No space" gives "The installer couldn't start: No space".
            final String msg = "The installer couldn't start" + (e.getMessage() == null ? "." : (": " + e.getMessage()));
            setStatus("error", 1, msg);
            return buildResultJson(msg, false);
        }
    }

    // Enter or leave fullscreen playback: system bars, display cutout, brightness, orientation and focus.
    public void setFullscreen(final boolean on) {
        // Bars stay hidden while a web custom view is up, even after playback leaves fullscreen.
        final boolean full = on || activity.customView != null;
        activity.setSystemBarsHidden(full);

        final WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Cutout mode follows on alone, not full.
            DisplayCutoutCompat.setCutoutMode(lp, on
                    ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT);
        }
        // Leaving fullscreen hands the brightness back to the system.
        if (!on) lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        // The edited attributes take effect only once they are passed back here.
        activity.getWindow().setAttributes(lp);

        // On a television the orientation is left alone.
        if (!activity.isTelevision) activity.setRequestedOrientation(on
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // Returns focus to the WebView, so key input reaches the page again.
        if (!on) activity.webView.requestFocus();
    }
}
