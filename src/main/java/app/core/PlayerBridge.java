/*
 * Exposes methods to page JavaScript that open links and streams in other apps, hand a parsed
 * stream session to the app's own player, report and acknowledge playback state, and drive app
 * updates. These methods are called on the WebView's bridge thread, so every action that starts an
 * activity or touches the window is posted with runOnUiThread. Most methods answer at once with a
 * JSON string that carries either an "ok" flag or an "error" message. openInPlayer and listPlayers
 * look up players through the same queryPlayers. Playback state lives in the shared
 * PlaybackStatus.instance and update state in UpdateInstaller's static fields, and each is read
 * and written here only under its own lock.
 */
package app.core;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import player.ExternalSubtitle;
import player.MediaItem;
import player.PlaybackStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import space.ralrolio.tv.MainActivity;
import space.ralrolio.tv.R;

/** JavaScript bridge for external players, the native player and app updates. */
public final class PlayerBridge {

    /**
     * Owning activity, which supplies the package manager, the UI thread, the native player's
     * capabilities and the TV flag.
     */
    public final MainActivity activity;
    /**
     * Created once per bridge and handed both to each download thread and to installUpdate.
     */
    public final UpdateInstaller updater;

    public PlayerBridge(MainActivity activity) {
        this.activity = activity;
        this.updater = new UpdateInstaller(activity);
    }

    /**
     * Scans the list in order and returns the first entry whose activity belongs to packageName,
     * or null if there is none, including for an empty list.
     */
    public static ResolveInfo findResolveInfo(ArrayList<ResolveInfo> items, String packageName) {
        for (ResolveInfo resolveInfo : items) {
            if (resolveInfo.activityInfo.packageName.equals(packageName)) return resolveInfo;
        }
        return null;
    }

    /** Lists video players for the uri, without this app and with VLC first. */
    public final ArrayList<ResolveInfo> queryPlayers(Uri uri) {
        // The generic video MIME type makes the result depend on which apps accept a video view of
        // this scheme, not on the stream's real content.
        Intent probe = new Intent(Intent.ACTION_VIEW);
        probe.setDataAndType(uri, "video/*");
        PackageManager packageManager = activity.getPackageManager();
        List<ResolveInfo> resolved = packageManager.queryIntentActivities(probe, 0);

        ArrayList<ResolveInfo> result = new ArrayList<>();
        // Only the first match from the preferred package is kept, and it is held aside so it can
        // be put at the front after the loop.
        ResolveInfo vlc = null;
        String self = activity.getPackageName();
        for (ResolveInfo resolveInfo : resolved) {
            String packageName = resolveInfo.activityInfo.packageName;
            // The app itself is dropped so it never offers itself as an external player.
            if (packageName.equals(self)) continue;
            if (packageName.equals("org.videolan.vlc")) {
                if (vlc == null) vlc = resolveInfo;
            } else if (findResolveInfo(result, packageName) == null) {
                result.add(resolveInfo);
            }
        }
        if (vlc != null) result.add(0, vlc);
        return result;
    }

    /**
     * A JSONException here is swallowed, so the method still returns a JSON object string.
     */
    public static String errorJson(String message) {
        JSONObject object = new JSONObject();
        try {
            object.put("ok", false);
            object.put("error", message);
        } catch (JSONException ignored) {
        }
        return object.toString();
    }

    @JavascriptInterface
    public String version() {
        return "1.5.0";
    }

    @JavascriptInterface
    public boolean isTv() {
        return activity.isTelevision;
    }

    /**
     * The picture-in-picture tag is added only when the native player reports support, while the
     * other two tags are always present.
     */
    @JavascriptInterface
    public String features() {
        JSONArray features = new JSONArray();
        features.put("player.v1");
        if (activity.player.pipSupported) features.put("player.pip");
        features.put("player.headers");
        return features.toString();
    }

    @JavascriptInterface
    public boolean openExternal(String rawUrl) {
        // A null argument is parsed as an empty string, so it fails the scheme check and the
        // method returns false.
        Uri uri = Uri.parse(rawUrl == null ? "" : rawUrl);
        String scheme = uri.getScheme();
        if (!"https".equals(scheme) && !"http".equals(scheme)) return false;
        if (uri.getHost() == null) return false;

        // Prefer the Play Store app for Play listing links when it is available.
        if ("play.google.com".equals(uri.getHost()) && uri.getQueryParameter("id") != null) {
            // The listing id is encoded into a market details uri, which replaces the web link
            // only if some installed app can open it.
            Uri marketUri = Uri.parse(
                    "market://details?id=" + Uri.encode(uri.getQueryParameter("id")));
            if (new Intent(Intent.ACTION_VIEW, marketUri)
                    .resolveActivity(activity.getPackageManager()) != null) {
                uri = marketUri;
            }
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // The method returns false when no app can handle the uri. The check runs here on the
        // bridge thread so the caller gets a true answer before the activity is started later on
        // the UI thread.
        if (intent.resolveActivity(activity.getPackageManager()) == null) return false;
        activity.runOnUiThread(new IntentRunnable(this, intent, 0));
        return true;
    }

    @JavascriptInterface
    public String listPlayers() {
        JSONArray result = new JSONArray();
        PackageManager packageManager = activity.getPackageManager();
        // Players are listed the same way openInPlayer resolves them, with the same
        // self-exclusion, one entry per package and the preferred package first.
        for (ResolveInfo resolveInfo : queryPlayers(Uri.parse("https://streamly.example/stream.mkv"))) {
            JSONObject player = new JSONObject();
            try {
                player.put("id", resolveInfo.activityInfo.packageName);
                CharSequence label = resolveInfo.loadLabel(packageManager);
                // Falls back to the package name when the app has no label.
                player.put("name", label == null ? resolveInfo.activityInfo.packageName : label.toString());
            } catch (JSONException ignored) {
                continue;
            }
            result.put(player);
        }
        return result.toString();
    }

    @JavascriptInterface
    public String openInPlayer(String rawUrl, String title, String packageName) {
        Uri uri = Uri.parse(rawUrl == null ? "" : rawUrl);
        String scheme = uri.getScheme();
        // && binds tighter than ||, so this rejects either a non-http(s) scheme or a missing host.
        if (!"https".equals(scheme) && !"http".equals(scheme) || uri.getHost() == null) {
            return errorJson("Only http(s) streams can be opened in a player.");
        }

        // This id is handled apart from queryPlayers. The code first tries a callback-style uri
        // aimed at the hub package, and if nothing resolves it, a plain video view of the stream
        // aimed at the same package.
        if ("vidhub".equals(packageName)) {
            Uri.Builder hubUri = new Uri.Builder()
                    .scheme("open-vidhub")
                    .authority("x-callback-url")
                    .path("/play")
                    .appendQueryParameter("url", uri.toString());
            String filename = "";
            if (title != null) {
                // Only the first line of the title is used as the filename, and it is trimmed.
                // Example: "Ep 1 \nPart 2" gives "Ep 1". An empty result adds no filename
                // parameter.
                int breakAt = title.indexOf('\n');
                filename = (breakAt >= 0 ? title.substring(0, breakAt) : title).trim();
            }
            if (!filename.isEmpty()) hubUri.appendQueryParameter("filename", filename);

            PackageManager packageManager = activity.getPackageManager();
            Intent hubIntent = new Intent(Intent.ACTION_VIEW, hubUri.build())
                    .setPackage("com.oumi.utility.media.hub");
            if (hubIntent.resolveActivity(packageManager) == null) {
                hubIntent = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "video/*")
                        .setPackage("com.oumi.utility.media.hub");
            }
            if (hubIntent.resolveActivity(packageManager) == null) {
                return errorJson("VidHub isn't installed. Get it from Google Play, or choose another player.");
            }
            activity.runOnUiThread(new IntentRunnable(this, hubIntent, 0));
            JSONObject chosen = new JSONObject();
            try {
                chosen.put("ok", true);
                chosen.put("player", "vidhub");
                chosen.put("name", "VidHub");
            } catch (JSONException ignored) {
                return errorJson("Couldn't open VidHub.");
            }
            return chosen.toString();
        }

        // For every other id, this list both confirms that some player exists and is the only set
        // a named player may be picked from.
        ArrayList<ResolveInfo> players = queryPlayers(uri);
        if (players.isEmpty()) {
            return errorJson("No video player app is installed. Install VLC from Google Play, or play it in Streamly.");
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "video/*");
        // The title goes under both a plain "title" key and the platform's EXTRA_TITLE, so players
        // that read either key see it.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("title", title);
            intent.putExtra(Intent.EXTRA_TITLE, title);
        }

        // Null becomes empty, and the short id is expanded to the preferred package name before
        // lookup.
        String requested = packageName == null ? "" : packageName;
        if (requested.equals("vlc")) requested = "org.videolan.vlc";

        ResolveInfo chosenPlayer = null;
        // An empty request picks the preferred package if it is listed, otherwise the only player
        // when exactly one exists, otherwise none. "system" always picks none. Any other id must
        // be in the list, or an error is returned. When nothing is picked, the system chooser is
        // shown.
        if (requested.isEmpty()) {
            chosenPlayer = findResolveInfo(players, "org.videolan.vlc");
            if (chosenPlayer == null && players.size() == 1) chosenPlayer = players.get(0);
        } else if (!requested.equals("system")) {
            chosenPlayer = findResolveInfo(players, requested);
            if (chosenPlayer == null) {
                return errorJson(requested.equals("org.videolan.vlc")
                        ? "VLC isn't installed. Get it from Google Play, or choose another player."
                        : "That player isn't installed.");
            }
        }

        String chosenId;
        String chosenName;
        if (chosenPlayer != null) {
            // An explicit class name opens the chosen activity directly, with no disambiguation
            // dialog.
            intent.setClassName(
                    chosenPlayer.activityInfo.packageName,
                    chosenPlayer.activityInfo.name);
            chosenId = chosenPlayer.activityInfo.packageName;
            CharSequence label = chosenPlayer.loadLabel(activity.getPackageManager());
            chosenName = label == null ? chosenPlayer.activityInfo.packageName : label.toString();
        } else {
            // The chooser wraps the original intent, so its data, type and title extras still
            // reach whichever app the user picks.
            intent = Intent.createChooser(intent, activity.getString(R.string.play_with));
            chosenId = "system";
            chosenName = "your player";
        }

        activity.runOnUiThread(new IntentRunnable(this, intent, 0));
        JSONObject chosen = new JSONObject();
        try {
            chosen.put("ok", true);
            chosen.put("player", chosenId);
            chosen.put("name", chosenName);
        } catch (JSONException ignored) {
            return errorJson("Couldn't open a media player.");
        }
        return chosen.toString();
    }

    @JavascriptInterface
    public String playNative(String rawSession) {
        // item stays null unless both a session id and an http(s) url parse. Any JSONException,
        // including one from a null or empty payload, also leaves it null and leads to the error
        // reply.
        MediaItem item = null;
        try {
            JSONObject json = new JSONObject(rawSession == null ? "" : rawSession);
            String sessionId = MediaItem.optTrimmedString(json, "sessionId");
            Uri uri = MediaItem.parseHttpUri(MediaItem.optTrimmedString(json, "url"));
            if (sessionId != null && uri != null) {
                ArrayList<ExternalSubtitle> subtitles = new ArrayList<>();
                JSONArray subtitleArray = json.optJSONArray("subtitles");
                if (subtitleArray != null) {
                    // At most 60 subtitles are kept. Entries that aren't objects, have no usable
                    // url, or aren't https are skipped and don't count toward that limit.
                    for (int i = 0; i < subtitleArray.length() && subtitles.size() < 60; i++) {
                        JSONObject entry = subtitleArray.optJSONObject(i);
                        if (entry == null) continue;
                        Uri source = MediaItem.parseHttpUri(MediaItem.optTrimmedString(entry, "url"));
                        if (source == null || !"https".equalsIgnoreCase(source.getScheme())) continue;
                        String language = MediaItem.optTrimmedString(entry, "lang");
                        String label = MediaItem.optTrimmedString(entry, "label");
                        // A missing language becomes "und", and the label falls back first to the
                        // language and then to "Subtitles".
                        subtitles.add(new ExternalSubtitle(
                                source,
                                language == null ? "und" : language,
                                label != null ? label : (language != null ? language : "Subtitles")));
                    }
                }
                // Missing prefs or headers objects are replaced by empty ones, so every lookup
                // below falls back to its default.
                JSONObject prefs = json.optJSONObject("prefs");
                if (prefs == null) prefs = new JSONObject();
                JSONObject headers = json.optJSONObject("headers");
                if (headers == null) headers = new JSONObject();
                String title = MediaItem.optTrimmedString(json, "title");
                String subtitle = MediaItem.optTrimmedString(json, "subtitle");
                // Numbers are clamped into fixed ranges: startAt at least 0, subtitleScale
                // 0.5–2.0, seekStep 5–60 (then truncated to int), speed 0.5–2.0 and bufferMs
                // 300–10000. Example: seekStep 90 becomes 60, and speed 0.25 becomes 0.5.
                item = new MediaItem(
                        sessionId, uri, title == null ? "Streamly" : title,
                        subtitle == null ? "" : subtitle,
                        MediaItem.optTrimmedString(json, "contentId"),
                        Math.max(0.0, MediaItem.optFiniteDouble(json, "startAt", 0.0)),
                        json.optBoolean("live", false),
                        json.optBoolean("hasNext", false),
                        Collections.unmodifiableList(subtitles),
                        Math.min(Math.max(MediaItem.optFiniteDouble(prefs, "subtitleScale", 1.0), 0.5), 2.0),
                        MediaItem.optTrimmedString(prefs, "subtitleLanguage"),
                        MediaItem.optTrimmedString(prefs, "audioLanguage"),
                        (int) Math.min(Math.max(MediaItem.optFiniteDouble(prefs, "seekStep", 10.0), 5.0), 60.0),
                        (float) Math.min(Math.max(MediaItem.optFiniteDouble(prefs, "speed", 1.0), 0.5), 2.0),
                        (int) Math.min(Math.max(MediaItem.optFiniteDouble(prefs, "bufferMs", 1500.0), 300.0), 10000.0),
                        prefs.optBoolean("pictureInPicture", true),
                        MediaItem.optSafeString(headers, "userAgent"),
                        MediaItem.optSafeString(headers, "referrer"));
            }
        } catch (JSONException ignored) {
        }
        if (item == null) return errorJson("That stream can't be played in the app's player.");
        // Playback starts later on the UI thread, so the reply only means the session was
        // accepted.
        activity.runOnUiThread(new ActionRunnable(this, item, 1));
        return "{\"ok\":true}";
    }

    @JavascriptInterface
    public String playerState(String sessionId) {
        String state;
        // Takes a snapshot first: the oldest queued event if there is one, otherwise the live
        // status. This snapshot is what gets returned even if the steps below change the status.
        synchronized (PlaybackStatus.instance) {
            JSONObject queued = PlaybackStatus.instance.queue.peekFirst();
            state = (queued != null ? queued : PlaybackStatus.instance.toJson()).toString();
        }
        boolean dismissedQueuedSession = false;
        boolean noSessionId = sessionId == null || sessionId.isEmpty();

        // A session id acknowledges what the page has seen. The first queued event with that id is
        // removed. If there is none, a status for the same session that is dirty but not ready is
        // reset to idle. Otherwise the snapshot is returned with no further work.
        if (!noSessionId) {
            synchronized (PlaybackStatus.instance) {
                Iterator<JSONObject> queued = PlaybackStatus.instance.queue.iterator();
                while (queued.hasNext()) {
                    if (sessionId.equals(queued.next().optString("sessionId"))) {
                        queued.remove();
                        dismissedQueuedSession = true;
                        break;
                    }
                }

                if (!dismissedQueuedSession
                        && !PlaybackStatus.instance.ready
                        && PlaybackStatus.instance.dirty
                        && sessionId.equals(PlaybackStatus.instance.sessionId)) {
                    PlaybackStatus.instance.sessionId = null;
                    PlaybackStatus.instance.contentId = null;
                    PlaybackStatus.instance.phase = "idle";
                    PlaybackStatus.instance.position = 0;
                    PlaybackStatus.instance.duration = 0;
                    PlaybackStatus.instance.closedBy = null;
                    PlaybackStatus.instance.error = null;
                    PlaybackStatus.instance.dirty = false;
                } else if (!dismissedQueuedSession) {
                    return state;
                }
            }
            // After an acknowledgement, if anything is still pending (ready, dirty or queued), a
            // task with code 2 is posted to the activity on the UI thread.
            boolean notifyPage;
            synchronized (PlaybackStatus.instance) {
                notifyPage = PlaybackStatus.instance.ready
                        || PlaybackStatus.instance.dirty
                        || !PlaybackStatus.instance.queue.isEmpty();
            }
            if (notifyPage) {
                activity.runOnUiThread(new MainActivityTask(activity, 2));
            }
        }
        return state;
    }

    @JavascriptInterface
    public void closePlayer() {
        // Posts a task with code 3 to the activity on the UI thread and returns nothing to the
        // page.
        activity.runOnUiThread(new MainActivityTask(activity, 3));
    }

    @JavascriptInterface
    public void setKeepScreenOn(boolean active) {
        activity.runOnUiThread(() -> {
            // The flag is changed on the UI thread, and nothing happens if the activity has no
            // window.
            Window window = activity.getWindow();
            if (window == null) return;
            if (active) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    @JavascriptInterface
    public String startUpdate(String rawUrl, String rawSha256) {
        Uri uri = Uri.parse(rawUrl == null ? "" : rawUrl);
        // Only https with a host is accepted, and anything else gets the error reply below.
        if ("https".equals(uri.getScheme()) && uri.getHost() != null) {
            // The checksum is optional, and empty means none was given. Otherwise, after trimming
            // and lowercasing, it must be exactly 64 hex digits, so an uppercase 64-digit value
            // padded with spaces passes.
            String sha256 = rawSha256 == null ? "" : rawSha256.trim().toLowerCase(Locale.ROOT);
            if (!sha256.isEmpty() && !sha256.matches("[0-9a-f]{64}")) {
                return UpdateInstaller.buildResultJson("The update's checksum isn't valid.", false);
            }
            String url = uri.toString();
            // The check and the state reset happen under one lock, so two calls can't both pass
            // the in-progress test. The states "downloading", "verifying" and "installing" block a
            // new start. Any other state lets a download begin and clears the previous file,
            // progress and error.
            synchronized (UpdateInstaller.lock) {
                if ("downloading".equals(UpdateInstaller.state)
                        || "verifying".equals(UpdateInstaller.state)
                        || "installing".equals(UpdateInstaller.state)) {
                    return UpdateInstaller.buildResultJson("An update is already in progress.", false);
                }
                UpdateInstaller.downloadedFile = null;
                UpdateInstaller.state = "downloading";
                UpdateInstaller.progress = 0.0;
                UpdateInstaller.errorMessage = null;
            }
            // The download runs on its own named thread, so this reply returns at once and the
            // page reads progress through updateStatus.
            new Thread(new UpdateDownloader(updater, url, sha256, 0), "streamly-update").start();
            return UpdateInstaller.buildResultJson(null, true);
        }
        return UpdateInstaller.buildResultJson("Updates download over https only.", false);
    }

    @JavascriptInterface
    public String updateStatus() {
        JSONObject status = new JSONObject();
        // Fields are read under the same lock the downloader setup uses, so state, progress and
        // error come from one moment. The error key is present only when an error is set.
        synchronized (UpdateInstaller.lock) {
            try {
                status.put("state", UpdateInstaller.state);
                status.put("progress", UpdateInstaller.progress);
                String error = UpdateInstaller.errorMessage;
                if (error != null) {
                    status.put("error", error);
                }
            } catch (JSONException ignored) {
            }
        }
        return status.toString();
    }

    @JavascriptInterface
    public String installUpdate() {
        // Hands the work entirely to the installer and returns its JSON reply unchanged.
        return updater.installUpdate();
    }

    @JavascriptInterface
    public void retry() {
        // Posts a task with code 0 to the activity on the UI thread.
        activity.runOnUiThread(new MainActivityTask(activity, 0));
    }

}
