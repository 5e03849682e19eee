/*
 * Robolectric tests for MainActivity's WebView shell. Each test starts a fresh activity through
 * AppTestSupport, then drives the page client, chrome client, key and back handling, or the page
 * bridge directly. Results are read from the shadow WebView (last loaded URL, last evaluated
 * script, history) and from the next started activity. The tests cover the portal start page and
 * user agent, deep-link mapping, which navigations leave the app, the offline page and retry,
 * renderer crash recovery, the order of back handling, media keys, fullscreen web video,
 * permission denial, and the bridge's helpers for external links and players. setFeature is called
 * before start because the activity reads device features at startup.
 */
package space.ralrolio.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static space.ralrolio.tv.AppTestSupport.bridge;
import static space.ralrolio.tv.AppTestSupport.idle;
import static space.ralrolio.tv.AppTestSupport.installViewer;
import static space.ralrolio.tv.AppTestSupport.request;
import static space.ralrolio.tv.AppTestSupport.setFeature;
import static space.ralrolio.tv.AppTestSupport.start;
import static space.ralrolio.tv.AppTestSupport.web;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import app.core.PlayerBridge;

@RunWith(RobolectricTestRunner.class)
public class WebShellTest {
    /**
     * Asset the activity loads when a main-frame page fails. Tests compare against it to recognise
     * the offline page.
     */
    private static final String OFFLINE = "file:///android_asset/offline.html";

    /**
     * A VIEW intent like the one the system delivers for a deep link.
     */
    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * Pops one started activity, or null when none is queued, so tests also call it just to clear
     * the queue.
     */
    private static Intent nextStarted(MainActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launcherOpensThePortalWithTheBridge() {
        MainActivity activity = start();
        assertEquals("https://streamportal.example", web(activity).getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        // The user agent ends with an app tag and the version: a phone gets the Android tag, and a
        // device with the leanback feature gets the TV tag.
        assertTrue(activity.webView.getSettings().getUserAgentString().endsWith(" RalrolioAndroid/1.5.0"));
        assertNotNull(bridge(activity));
        assertTrue(web(activity).getWebViewClient() instanceof app.core.PageClient);
        assertTrue(web(activity).getWebChromeClient() instanceof app.core.ChromeClient);
    }

    @Test
    public void televisionGetsItsOwnUserAgentAndFlag() {
        setFeature(PackageManager.FEATURE_LEANBACK);
        MainActivity activity = start();
        assertTrue(activity.webView.getSettings().getUserAgentString().endsWith(" RalrolioTV/1.5.0"));
        assertTrue(bridge(activity).isTv());
    }

    @Test
    public void deepLinksLoadAtStartAndThroughNewIntents() {
        // A custom-scheme link keeps its host and path under the portal, and its encoded query
        // stays encoded, so %20 is not decoded.
        MainActivity activity = start(link("ralrolio://watch/42?t=1%202"));
        assertEquals("https://streamportal.example/watch/42?t=1%202", web(activity).getLastLoadedUrl());

        bridge(activity).playNative("{\"sessionId\":\"s1\",\"url\":\"https://cdn.example/a.m3u8\"}");
        assertTrue(activity.player.active);
        // A new deep link while the native player is open closes the player as well as loading the
        // page.
        activity.onNewIntent(link("ralrolio://show/7"));
        assertEquals("https://streamportal.example/show/7", web(activity).getLastLoadedUrl());
        assertFalse(activity.player.active);
    }

    @Test
    public void linkMappingAndPortalHostRules() {
        // Links that are not the custom scheme fall back to the portal home. In mapped links, the
        // encoded slash and ampersand survive unchanged.
        assertEquals("https://streamportal.example", MainActivity.urlFromIntent(link("https://other.example/x")));
        assertEquals("https://streamportal.example/show/a%2Fb?q=%26", MainActivity.urlFromIntent(link("ralrolio://show/a%2Fb?q=%26")));
        assertTrue(MainActivity.isRalrolioUrl(Uri.parse("https://streamportal.example/x")));
        // The portal host and its subdomains are accepted only over https. A host that merely ends
        // with the portal name is refused, and so are a URI without a host and null.
        assertTrue(MainActivity.isRalrolioUrl(Uri.parse("https://www.streamportal.example/")));
        assertFalse(MainActivity.isRalrolioUrl(Uri.parse("https://evilstreamportal.example/")));
        assertFalse(MainActivity.isRalrolioUrl(Uri.parse("http://streamportal.example/")));
        assertFalse(MainActivity.isRalrolioUrl(Uri.parse("https:/nohost")));
        assertFalse(MainActivity.isRalrolioUrl(null));
    }

    @Test
    public void foreignLinksOpenOutsideOnlyAfterAGesture() {
        MainActivity activity = start();
        WebViewClient client = web(activity).getWebViewClient();
        WebView view = activity.webView;

        // A portal page, a portal subdomain and a foreign load with every request flag false all
        // stay in the WebView (false), and nothing is started.
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://streamportal.example/a", true, true, false)));
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://cdn.streamportal.example/f", false, false, false)));
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://ads.example/frame", false, false, false)));
        assertNull(nextStarted(activity));

        // A foreign main-frame navigation with a gesture is taken from the WebView and handed to a
        // browsable VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://other.example/t", true, true, false)));
        Intent opened = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://other.example/t", opened.getDataString());
    }

    @Test
    public void redirectsOpenOutsideOnlyWithinTenSecondsOfATap() {
        MainActivity activity = start();
        WebViewClient client = web(activity).getWebViewClient();
        // A foreign redirect with no recent tap returns true, so the WebView doesn't follow it,
        // but nothing is opened either.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://other.example/r", true, false, true)));
        assertNull(nextStarted(activity));

        // A tap on a portal link records the gesture time. Nine seconds later a foreign redirect
        // is still inside the ten-second window and opens outside.
        client.shouldOverrideUrlLoading(activity.webView, request("https://streamportal.example/go", true, true, false));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(9));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://other.example/r", true, false, true)));
        assertEquals("https://other.example/r", nextStarted(activity).getDataString());

        // Two more seconds put the redirect eleven seconds after the tap, so it is blocked and the
        // WebView stays on the portal home.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://other.example/r", true, false, true)));
        assertNull(nextStarted(activity));
        assertEquals("https://streamportal.example", web(activity).getLastLoadedUrl());
    }

    @Test
    public void offlinePageShowsAndRetryReturnsToTheLastPage() {
        MainActivity activity = start();
        WebViewClient client = web(activity).getWebViewClient();
        WebView view = activity.webView;
        // A started page plus a history update records show/3 as the last good page.
        client.onPageStarted(view, "https://streamportal.example/show/3", null);
        client.doUpdateVisitedHistory(view, "https://streamportal.example/show/3", false);

        // A main-frame error loads the offline asset. The next calls replay the events the WebView
        // would fire while showing it.
        client.onReceivedError(view, request("https://streamportal.example/show/4", true, false, false), null);
        assertEquals(OFFLINE, web(activity).getLastLoadedUrl());
        client.onPageStarted(view, OFFLINE, null);
        client.doUpdateVisitedHistory(view, OFFLINE, false);
        client.onPageFinished(view, OFFLINE);
        assertTrue(activity.onOfflinePage);

        // Retry returns to the last good page, show/3, not the failed show/4. History is cleared
        // only after that page finishes, which drops the offline entry.
        bridge(activity).retry();
        assertEquals("https://streamportal.example/show/3", web(activity).getLastLoadedUrl());
        assertFalse(web(activity).wasClearHistoryCalled());
        client.onPageStarted(view, "https://streamportal.example/show/3", null);
        client.onPageFinished(view, "https://streamportal.example/show/3");
        assertTrue(web(activity).wasClearHistoryCalled());
        assertFalse(activity.onOfflinePage);
    }

    @Test
    public void onlyMainFrameErrorsOutsideTheOfflinePageShowIt() {
        MainActivity activity = start();
        WebViewClient client = web(activity).getWebViewClient();
        // An error on a subresource leaves the page alone. An error reported for the offline page
        // itself doesn't reload it, so the offline page is never loaded over itself.
        client.onReceivedError(activity.webView, request("https://streamportal.example/img.png", false, false, false), null);
        assertEquals("https://streamportal.example", web(activity).getLastLoadedUrl());
        activity.webView.loadUrl("https://streamportal.example/marker");
        client.onReceivedError(activity.webView, request(OFFLINE, true, false, false), null);
        assertEquals("https://streamportal.example/marker", web(activity).getLastLoadedUrl());

        // The activity never reached the offline page here, so retry loads nothing.
        bridge(activity).retry();
        assertEquals("https://streamportal.example/marker", web(activity).getLastLoadedUrl());
    }

    @Test
    public void aReturningNetworkReloadsFromTheOfflinePage() {
        MainActivity activity = start();
        WebViewClient client = web(activity).getWebViewClient();
        client.onReceivedError(activity.webView, request("https://streamportal.example/x", true, false, false), null);
        client.onPageStarted(activity.webView, OFFLINE, null);

        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // The activity registers exactly one network callback. When a network becomes available
        // while offline, it reloads the portal home on the main thread (hence idle) and sets
        // pendingRestore.
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        idle();
        assertEquals("https://streamportal.example", web(activity).getLastLoadedUrl());
        assertTrue(activity.pendingRestore);
    }

    @Test
    public void rendererCrashReplacesTheWebViewAndRestoresThePage() {
        MainActivity activity = start();
        WebView old = activity.webView;
        // The history entry shows which page must come back. The custom view checks that
        // fullscreen video is dismissed.
        web(activity).pushEntryToHistory("https://streamportal.example/show/9");
        View custom = new View(activity);
        web(activity).getWebChromeClient().onShowCustomView(custom, () -> { });

        // Returning true tells the platform the crash was handled, so the app process isn't killed
        // along with the renderer.
        assertTrue(web(activity).getWebViewClient().onRenderProcessGone(old, null));
        // The replacement is posted, so the looper must run before checking it.
        idle();
        WebView replacement = activity.webView;
        assertNotSame(old, replacement);
        assertTrue(shadowOf(old).wasDestroyCalled());
        // The new WebView takes index 0 in the container, and the bridge and both clients are
        // attached to it again.
        assertSame(replacement, activity.webContainer.getChildAt(0));
        assertNull(activity.customView);
        assertNotNull(bridge(activity));
        assertNotNull(web(activity).getWebViewClient());
        assertEquals("https://streamportal.example/show/9", replacement.getUrl());
    }

    @Test
    public void rendererCrashReloadsOnlyPortalPages() {
        MainActivity activity = start();
        // A crash on a non-portal page reloads the portal home, while a crash on the offline page
        // reloads homeUrl.
        activity.webView.loadUrl("https://other.example/");
        web(activity).getWebViewClient().onRenderProcessGone(activity.webView, null);
        idle();
        assertEquals("https://streamportal.example", web(activity).getLastLoadedUrl());

        activity.homeUrl = "https://streamportal.example/last";
        activity.onOfflinePage = true;
        web(activity).getWebViewClient().onRenderProcessGone(activity.webView, null);
        idle();
        assertEquals("https://streamportal.example/last", web(activity).getLastLoadedUrl());
    }

    @Test
    public void backClosesThePlayerThenWebVideoThenAsksThePage() {
        MainActivity activity = start();
        bridge(activity).playNative("{\"sessionId\":\"s1\",\"url\":\"https://cdn.example/a.m3u8\"}");
        web(activity).getWebChromeClient().onShowCustomView(new View(activity), () -> { });

        // The first back press, as a key down and up, closes only the native player and leaves the
        // fullscreen web video in place.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.player.active);
        assertNotNull(activity.customView);

        activity.onBackPressed();
        assertNull(activity.customView);

        // With nothing overlaid, back asks the page's own hook. The bare result true means the
        // page handled it, so the activity neither goes back nor finishes.
        activity.onBackPressed();
        assertTrue(web(activity).getLastEvaluatedJavascript().contains("window.__ralrolioTv.back()"));
        web(activity).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        assertEquals(0, web(activity).getGoBackInvocations());

        // false with WebView history goes back one entry. With no history, the JSON string "true"
        // is not the bare true, so it counts as unhandled and the activity finishes.
        web(activity).setCanGoBack(true);
        activity.onBackPressed();
        web(activity).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, web(activity).getGoBackInvocations());

        web(activity).setCanGoBack(false);
        activity.onBackPressed();
        web(activity).getLastEvaluatedJavascriptCallback().onReceiveValue("\"true\"");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnTheOfflinePageLeaves() {
        MainActivity activity = start();
        // On the offline page, back finishes at once without asking the page.
        web(activity).getWebViewClient().onPageStarted(activity.webView, OFFLINE, null);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lockedPlayerStaysOpenOnBack() {
        MainActivity activity = start();
        bridge(activity).playNative("{\"sessionId\":\"s1\",\"url\":\"https://cdn.example/a.m3u8\"}");
        // Locked controls keep the player open on back and show the unlock hint instead.
        activity.player.controls.setLocked(true);
        activity.onBackPressed();
        assertTrue(activity.player.active);
        assertEquals("Locked: unlock to close", activity.player.controls.messageView.getText().toString());
    }

    @Test
    public void televisionNeedsASecondBackWithinTwoAndAHalfSeconds() {
        setFeature(PackageManager.FEATURE_LEANBACK);
        MainActivity activity = start();
        // On a TV, the first back only shows a toast. The second comes 3000 ms later, past the
        // 2500 ms window, so it just toasts again. The third comes 1500 ms after that and
        // finishes.
        activity.onOfflinePage = true;
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals("Press Back again to leave Ralrolio", ShadowToast.getTextOfLatestToast());

        ShadowSystemClock.advanceBy(Duration.ofMillis(3000));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());

        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mediaKeysReachThePageOncePerPress() {
        MainActivity activity = start();
        int[] keys = {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE,
                KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.KEYCODE_MEDIA_REWIND};
        String[] names = {"playpause", "play", "pause", "stop", "forward", "rewind"};
        for (int i = 0; i < keys.length; i++) {
            // Each media key down is consumed and sends one call to the page's media hook, using
            // the matching name from names.
            assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keys[i])));
            assertEquals("window.__ralrolioTv&&window.__ralrolioTv.media('" + names[i] + "')",
                    web(activity).getLastEvaluatedJavascript());
            // The marker script shows that the repeat (repeat count 1) and the key up that follow
            // send nothing.
            activity.webView.evaluateJavascript("marker", null);
            assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keys[i], 1)));
            assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keys[i])));
            assertEquals("marker", web(activity).getLastEvaluatedJavascript());
        }
    }

    @Test
    public void webVideoGoesFullscreenAndBack() {
        MainActivity activity = start();
        WebChromeClient chrome = web(activity).getWebChromeClient();
        int[] hidden = new int[2];
        View video = new View(activity);
        // The video view is added above the WebView at index 1, and the WebView is hidden.
        chrome.onShowCustomView(video, () -> hidden[0]++);
        assertSame(video, activity.webContainer.getChildAt(1));
        assertEquals(View.GONE, activity.webView.getVisibility());

        // A second show while one is already up is refused by calling its hide callback at once,
        // and the first view stays.
        chrome.onShowCustomView(new View(activity), () -> hidden[1]++);
        assertEquals(1, hidden[1]);
        assertEquals(2, activity.webContainer.getChildCount());

        // Hiding twice runs the first callback only once and restores the WebView as the only
        // visible child.
        chrome.onHideCustomView();
        chrome.onHideCustomView();
        assertEquals(1, hidden[0]);
        assertEquals(1, activity.webContainer.getChildCount());
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
    }

    @Test
    public void webPermissionsAreDeniedAndThePosterIsBlank() {
        MainActivity activity = start();
        WebChromeClient chrome = web(activity).getWebChromeClient();
        boolean[] denied = {false};
        // Every web permission request is denied. grant throws so that granting would fail the
        // test.
        chrome.onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://streamportal.example"); }
            @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { throw new AssertionError("granted"); }
            @Override public void deny() { denied[0] = true; }
        });
        assertTrue(denied[0]);
        List<Object> answer = new ArrayList<>();
        GeolocationPermissions.Callback geo = (origin, allow, retain) -> {
            answer.add(allow);
            answer.add(retain);
        };
        // Geolocation is answered with allow false and retain false, so nothing is remembered.
        chrome.onGeolocationPermissionsShowPrompt("https://streamportal.example", geo);
        assertEquals(List.of(false, false), answer);
        // The default video poster is a 1 by 1 pixel bitmap.
        Bitmap poster = chrome.getDefaultVideoPoster();
        assertEquals(1, poster.getWidth());
        assertEquals(1, poster.getHeight());
    }

    @Test
    public void appInfoForThePage() throws Exception {
        PlayerBridge phone = bridge(start());
        assertEquals("1.5.0", phone.version());
        assertFalse(phone.isTv());
        // A phone lists two features. The picture-in-picture system feature adds player.pip as the
        // second entry. After the leanback feature is set, player.pip is no longer listed.
        assertEquals("[\"player.v1\",\"player.headers\"]", phone.features());

        setFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
        JSONArray features = new JSONArray(bridge(start()).features());
        assertEquals("player.pip", features.getString(1));
        setFeature(PackageManager.FEATURE_LEANBACK);
        assertFalse(bridge(start()).features().contains("player.pip"));
    }

    @Test
    public void openExternalOpensWebLinksThatSomethingCanOpen() {
        MainActivity activity = start();
        PlayerBridge bridge = bridge(activity);
        // openExternal fails until some app handles https. A javascript URL is refused even then,
        // and nothing is started.
        assertFalse(bridge.openExternal("https://help.example/faq"));
        installViewer("com.browser", "Browser", null, "https", "http");
        assertTrue(bridge.openExternal("https://help.example/faq"));
        assertEquals("https://help.example/faq", nextStarted(activity).getDataString());
        assertFalse(bridge.openExternal("javascript:alert(1)"));
        assertNull(nextStarted(activity));
    }

    @Test
    public void playListingsGoToTheStoreWhenItIsThere() {
        MainActivity activity = start();
        installViewer("com.browser", "Browser", null, "https");
        // A store listing opens unchanged through the browser until an app handles the market
        // scheme. After that it is rewritten to a market link with the same id.
        String listing = "https://play.google.com/store/apps/details?id=org.videolan.vlc";
        assertTrue(bridge(activity).openExternal(listing));
        assertEquals(listing, nextStarted(activity).getDataString());

        installViewer("com.store", "Store", null, "market");
        assertTrue(bridge(activity).openExternal(listing));
        assertEquals("market://details?id=org.videolan.vlc", nextStarted(activity).getDataString());
    }

    @Test
    public void externalPlayersAreListedAndOpened() throws Exception {
        // Three viewers are installed, one of them under the app's own package. The list leaves
        // that one out and puts the preferred player first even though it was installed second.
        installViewer("com.other.player", "Other", "video/*", "https", "http");
        installViewer("org.videolan.vlc", "VLC", "video/*", "https", "http");
        installViewer("space.ralrolio.tv", "Ralrolio", "video/*", "https", "http");
        MainActivity activity = start();
        PlayerBridge bridge = bridge(activity);

        JSONArray players = new JSONArray(bridge.listPlayers());
        assertEquals(2, players.length());
        assertEquals("org.videolan.vlc", players.getJSONObject(0).getString("id"));
        assertEquals("VLC", players.getJSONObject(0).getString("name"));
        assertEquals("com.other.player", players.getJSONObject(1).getString("id"));

        JSONObject chosen = new JSONObject(bridge.openInPlayer("https://cdn.example/v.mkv", "Film", "com.other.player"));
        assertTrue(chosen.getBoolean("ok"));
        assertEquals("Other", chosen.getString("name"));
        Intent started = nextStarted(activity);
        assertEquals("com.other.player", started.getComponent().getPackageName());
        assertEquals("video/*", started.getType());
        assertEquals("Film", started.getStringExtra(Intent.EXTRA_TITLE));

        // Both the short alias and a null choice pick the preferred player when it is installed.
        assertEquals("org.videolan.vlc", new JSONObject(bridge.openInPlayer("https://cdn.example/v.mkv", null, "vlc")).getString("player"));
        assertEquals("org.videolan.vlc", nextStarted(activity).getComponent().getPackageName());
        assertEquals("org.videolan.vlc", new JSONObject(bridge.openInPlayer("https://cdn.example/v.mkv", null, null)).getString("player"));
        nextStarted(activity);

        // The system choice opens a chooser titled Play with.
        assertEquals("system", new JSONObject(bridge.openInPlayer("https://cdn.example/v.mkv", null, "system")).getString("player"));
        Intent chooser = nextStarted(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Play with", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());

        // A package that isn't installed and a non-http(s) URL are both refused with a message.
        assertEquals("That player isn't installed.", new JSONObject(bridge.openInPlayer("https://cdn.example/v.mkv", null, "com.missing")).getString("error"));
        assertEquals("Only http(s) streams can be opened in a player.", new JSONObject(bridge.openInPlayer("file:///sdcard/v.mkv", null, null)).getString("error"));
    }

    @Test
    public void playerChoiceWithoutVlc() throws Exception {
        MainActivity activity = start();
        PlayerBridge bridge = bridge(activity);
        // With no player installed, a null choice fails. With one player, that player is picked,
        // and the alias for the preferred player fails because its package is missing.
        assertTrue(new JSONObject(bridge.openInPlayer("https://cdn.example/v.mkv", null, null)).getString("error").startsWith("No video player app is installed."));

        installViewer("com.one.player", "One", "video/*", "https");
        assertEquals("com.one.player", new JSONObject(bridge.openInPlayer("https://cdn.example/v.mkv", null, null)).getString("player"));
        assertTrue(new JSONObject(bridge.openInPlayer("https://cdn.example/v.mkv", null, "vlc")).getString("error").startsWith("VLC isn't installed."));

        installViewer("com.two.player", "Two", "video/*", "https");
        // Clears the queued start from the earlier call. With two players and an empty choice, the
        // system chooser opens.
        nextStarted(activity);
        assertEquals("system", new JSONObject(bridge.openInPlayer("https://cdn.example/v.mkv", null, "")).getString("player"));
        assertEquals(Intent.ACTION_CHOOSER, nextStarted(activity).getAction());
    }

    @Test
    public void vidHubGetsItsCallbackLink() throws Exception {
        MainActivity activity = start();
        PlayerBridge bridge = bridge(activity);
        // This alias detects its app through a handler for the app's own scheme. The stream goes
        // in the url parameter of a /play link, and the title is trimmed to its first line, so "
        // Film \nEpisode 2" becomes Film.
        assertTrue(new JSONObject(bridge.openInPlayer("https://cdn.example/v.mkv", "Film", "vidhub")).getString("error").startsWith("VidHub isn't installed."));

        installViewer("com.oumi.utility.media.hub", "VidHub", null, "open-vidhub");
        JSONObject chosen = new JSONObject(bridge.openInPlayer("https://cdn.example/v.mkv", " Film \nEpisode 2", "vidhub"));
        assertEquals("vidhub", chosen.getString("player"));
        Uri opened = nextStarted(activity).getData();
        assertEquals("open-vidhub", opened.getScheme());
        assertEquals("/play", opened.getPath());
        assertEquals("https://cdn.example/v.mkv", opened.getQueryParameter("url"));
        assertEquals("Film", opened.getQueryParameter("filename"));
    }

    @Test
    public void keepScreenOnSetsAndClearsTheWindowFlag() {
        MainActivity activity = start();
        // The bridge sets FLAG_KEEP_SCREEN_ON on the window for true and clears it for false.
        bridge(activity).setKeepScreenOn(true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        bridge(activity).setKeepScreenOn(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
