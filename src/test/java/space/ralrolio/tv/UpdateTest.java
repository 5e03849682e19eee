/*
 * Robolectric tests that drive the app's update flow through the page bridge. startUpdate fetches
 * an APK from a local TestHttpsServer on a background thread. The tests poll the JSON from
 * updateStatus while the state moves through downloading and verifying to installing,
 * needs-permission or error. The shadow package manager supplies the system's answers: before each
 * test the installed package gets version 150 and a known signer, and downloadIs sets the archive
 * info reported for the cached download file. Installer results are injected by firing the
 * committed status IntentSender or by broadcasting to UpdateResultReceiver.
 */
package space.ralrolio.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static space.ralrolio.tv.AppTestSupport.bridge;
import static space.ralrolio.tv.AppTestSupport.idle;
import static space.ralrolio.tv.AppTestSupport.start;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import app.core.PlayerBridge;
import app.core.UpdateInstaller;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Fixed download body. Its SHA-256 is the checksum the successful runs pass in.
     */
    private static final byte[] APK = "PK\3\4 a newer build".getBytes(StandardCharsets.ISO_8859_1);
    /**
     * Signer of the installed build. A download signed with it passes the signature check.
     */
    private static final Signature OURS = new Signature(new byte[] {1, 2, 3});

    private MainActivity activity;
    private ShadowPackageManager packages;

    @Before
    public void startWithAnInstalledBuild() {
        // UpdateInstaller keeps its status and downloaded file in static fields, so both are reset
        // here. Otherwise a state left by an earlier test, such as installing, would make
        // startUpdate refuse.
        UpdateInstaller.setStatus("idle", 0, null);
        UpdateInstaller.downloadedFile = null;
        activity = start();
        packages = shadowOf(activity.getPackageManager());
        PackageInfo installed = packages.getInternalMutablePackageInfo(activity.getPackageName());
        // 150 makes a 151 download count as newer, while a 150 download is rejected as not newer.
        installed.setLongVersionCode(150);
        installed.signingInfo = signedBy(OURS);
    }

    private static SigningInfo signedBy(Signature signer) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[] {signer});
        return info;
    }

    /** What the system would read from the downloaded file. */
    private void downloadIs(String packageName, long version, Signature signer) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(version);
        info.signingInfo = signer == null ? null : signedBy(signer);
        // Archive info is keyed by file path, so this path must match where the app saves the
        // download. downloadedFile builds that path.
        packages.setPackageArchiveInfo(downloadedFile().getPath(), info);
    }

    private File downloadedFile() {
        return new File(new File(activity.getCacheDir(), "updates"), "tvapp-update.apk");
    }

    private static String sha256(byte[] data) throws Exception {
        // Uses the app's own hex encoder so the format matches what it compares. The first test
        // passes the digest in upper case with surrounding spaces, and the call is still accepted.
        return UpdateInstaller.toHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    private JSONObject status() throws Exception {
        return new JSONObject(bridge(activity).updateStatus());
    }

    /** Waits for the download thread to leave downloading and verifying. */
    private JSONObject settled() throws Exception {
        // Polls up to 500 times at 10 ms, about five seconds, because the download runs on its own
        // thread. Each check reads a fresh status.
        for (int i = 0; i < 500; i++) {
            String state = status().getString("state");
            if (!state.equals("downloading") && !state.equals("verifying")) return status();
            Thread.sleep(10);
        }
        throw new AssertionError("the download never finished");
    }

    /** The installer's answer, filled into the status IntentSender the app committed, as the system does. */
    private void installerSays(IntentSender committed, int status, String message) throws Exception {
        // The empty fill-in intent carries the status extras and is merged into the committed
        // sender, as the system does. idle then lets the main looper deliver the result before the
        // test asserts.
        committed.sendIntent(activity, 0, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message), null, null);
        idle();
    }

    @Test
    public void anUpdateDownloadsVerifiesInstallsAndReports() throws Exception {
        // With install permission granted, the flow goes straight to installing instead of
        // stopping at needs-permission.
        packages.setCanRequestPackageInstalls(true);
        downloadIs(activity.getPackageName(), 151, OURS);
        List<Integer> finished = new ArrayList<>();
        // Records the session id when a commit finishes successfully, so the test can reopen that
        // session afterwards.
        activity.getPackageManager().getPackageInstaller().registerSessionCallback(new PackageInstaller.SessionCallback() {
            @Override public void onCreated(int id) { }
            @Override public void onBadgingChanged(int id) { }
            @Override public void onActiveChanged(int id, boolean active) { }
            @Override public void onProgressChanged(int id, float progress) { }
            @Override public void onFinished(int id, boolean success) { if (success) finished.add(id); }
        });
        try (TestHttpsServer server = new TestHttpsServer().answer("/app.apk", 200, null, APK)) {
            // The call returns at once with ok, while the state is still downloading.
            assertEquals("{\"ok\":true}", bridge(activity).startUpdate(server.url("/app.apk"), " " + sha256(APK).toUpperCase() + " "));
            assertEquals("downloading", status().getString("state"));
            assertEquals("installing", settled().getString("state"));
        }
        // "installing" is set before the session is written and committed, on the download thread.
        for (int i = 0; i < 500 && finished.isEmpty(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(1, finished.size());
        PackageInstaller.Session session = activity.getPackageManager().getPackageInstaller().openSession(finished.get(0));
        // The IntentSender the app committed is read from the shadow session's statusReceiver
        // field by reflection.
        IntentSender committed = ReflectionHelpers.getField(Shadow.extract(session), "statusReceiver");

        installerSays(committed, PackageInstaller.STATUS_SUCCESS, null);
        assertEquals("done", status().getString("state"));
        assertEquals(1.0, status().getDouble("progress"), 0);

        // The same sender is reused to check each status on its own. Aborted goes back to ready
        // with a retry hint; conflict becomes error with the installer's message appended.
        installerSays(committed, PackageInstaller.STATUS_FAILURE_ABORTED, null);
        assertEquals("ready", status().getString("state"));
        assertEquals("The install was cancelled. Choose Install update to try again.", status().getString("error"));
        installerSays(committed, PackageInstaller.STATUS_FAILURE_CONFLICT, "conflict");
        assertEquals("error", status().getString("state"));
        assertEquals("The update couldn't be installed: conflict", status().getString("error"));
    }

    @Test
    public void requestsAreRefusedBeforeAnyDownload() throws Exception {
        PlayerBridge bridge = bridge(activity);
        // Each refusal returns synchronously before any network work: a non-https URL, a malformed
        // checksum, a busy state, and installing with nothing downloaded. An empty checksum is not
        // refused as malformed.
        assertEquals("{\"ok\":false,\"error\":\"Updates download over https only.\"}", bridge.startUpdate("http://127.0.0.1/app.apk", ""));
        assertEquals("{\"ok\":false,\"error\":\"The update's checksum isn't valid.\"}", bridge.startUpdate("https://127.0.0.1/app.apk", "abc"));
        UpdateInstaller.setStatus("installing", 1, null);
        assertEquals("{\"ok\":false,\"error\":\"An update is already in progress.\"}", bridge.startUpdate("https://127.0.0.1/app.apk", ""));
        UpdateInstaller.setStatus("idle", 0, null);
        assertEquals("{\"ok\":false,\"error\":\"Download the update first.\"}", bridge.installUpdate());
    }

    @Test
    public void downloadsThatAreNotANewerBuildOfThisAppAreRejected() throws Exception {
        String pkg = activity.getPackageName();
        // Each row holds the path, checksum, reported package name (null means the archive can't
        // be parsed), version code, signer and expected message. The 404 row fails at download,
        // the checksum row at verification, and the others at the package checks.
        Object[][] cases = {
                {"/missing.apk", null, pkg, 151L, OURS, "The download failed (HTTP 404)."},
                {"/app.apk", sha256(new byte[] {9}), pkg, 151L, OURS, "The download doesn't match its checksum. Try again."},
                {"/app.apk", "", null, 0L, null, "The download isn't a valid Android app."},
                {"/app.apk", "", "com.other.app", 151L, OURS, "The download isn't Streamly."},
                {"/app.apk", "", pkg, 150L, OURS, "You already have this version or a newer one."},
                {"/app.apk", "", pkg, 151L, new Signature(new byte[] {7}), "The download isn't signed like this app, so it can't update it."},
                {"/app.apk", "", pkg, 151L, null, "The download isn't signed like this app, so it can't update it."},
        };
        try (TestHttpsServer server = new TestHttpsServer().answer("/app.apk", 200, null, APK)) {
            for (Object[] c : cases) {
                // Setting null archive info makes the file unreadable as a package.
                if (c[2] != null) downloadIs((String) c[2], (Long) c[3], (Signature) c[4]);
                else packages.setPackageArchiveInfo(downloadedFile().getPath(), null);
                // startUpdate still returns ok because these checks run after the download starts.
                // The failure shows up only in the status.
                assertEquals("{\"ok\":true}", bridge(activity).startUpdate(server.url((String) c[0]), (String) c[1]));
                JSONObject status = settled();
                assertEquals("error", status.getString("state"));
                assertEquals(c[5], status.getString("error"));
                // Every rejected download is deleted from the cache.
                assertFalse(downloadedFile().exists());
            }
        }
    }

    @Test
    public void installingWaitsForThePermissionToInstallApps() throws Exception {
        downloadIs(activity.getPackageName(), 151, OURS);
        try (TestHttpsServer server = new TestHttpsServer().answer("/app.apk", 200, null, APK)) {
            bridge(activity).startUpdate(server.url("/app.apk"), sha256(APK));
            // Install permission was never granted, so the flow stops at needs-permission instead
            // of installing.
            assertEquals("needs-permission", settled().getString("state"));
        }
        Intent settings = null;
        // The settings screen is started later on the main thread, so the test polls while idling
        // the looper.
        for (int i = 0; i < 500 && settings == null; i++) {
            Thread.sleep(10);
            idle();
            settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());

        packages.setCanRequestPackageInstalls(true);
        // Once permission is granted, installUpdate resumes with the download that is already
        // verified.
        assertEquals("{\"ok\":true}", bridge(activity).installUpdate());
        assertEquals("installing", status().getString("state"));
    }

    @Test
    public void theInstallerCanAskTheUserToConfirm() throws Exception {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A pending-user-action result carries the installer's confirmation intent in
        // EXTRA_INTENT. The receiver starts it with FLAG_ACTIVITY_NEW_TASK because it starts from
        // outside an activity.
        activity.sendBroadcast(new Intent(activity, UpdateResultReceiver.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Pending-user-action without an intent is an error. A broadcast with no status extra at
        // all gives the generic failure message.
        activity.sendBroadcast(new Intent(activity, UpdateResultReceiver.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION));
        idle();
        assertEquals("error", status().getString("state"));
        assertEquals("The update couldn't be installed: the installer didn't ask to confirm", status().getString("error"));
        activity.sendBroadcast(new Intent(activity, UpdateResultReceiver.class));
        idle();
        assertEquals("The update couldn't be installed.", status().getString("error"));
    }
}
