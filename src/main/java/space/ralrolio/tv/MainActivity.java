/*
 * Hosts a streaming web portal in a WebView, with a native video player view layered over it.
 * Media and Back keys go first to the player while it is active, and otherwise become calls into
 * the page's script object. Lifecycle callbacks keep the player, picture-in-picture (PiP) and
 * system bars in step through shared flags such as isResumed, isStarted, finishOnStop and
 * pendingNavigation. Links with the custom scheme are rewritten into portal URLs and loaded either
 * at creation or when a new intent arrives.
 */
package space.ralrolio.tv;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.core.BackNavigationCallback;
import app.core.ChromeClient;
import core.InsetsListener;
import app.core.NetworkMonitor;
import app.core.PageClient;
import app.core.PlayerBridge;
import app.core.SystemBars;
import app.core.UpdateInstaller;

import player.MediaItem;
import player.PlayerControls;
import player.DelayedPlayerAction;
import player.VideoPlayerView;

import org.videolan.libvlc.MediaPlayer;

public class MainActivity extends Activity {

    public static boolean isRalrolioUrl(Uri u) {
        if (u == null || !"https".equals(u.getScheme()) || u.getHost() == null) return false;
        String h = u.getHost();
        String root = Uri.parse("https://streamportal.example").getHost();
        return h.equals("streamportal.example") || h.endsWith(".streamportal.example") || h.equals(root);
    }

    public static String urlFromIntent(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data != null && "ralrolio".equals(data.getScheme())) {
            String h = data.getHost() == null ? "" : "/" + data.getHost();
            String p = data.getEncodedPath() == null ? "" : data.getEncodedPath();
            String q = data.getEncodedQuery() == null ? "" : ("?" + data.getEncodedQuery());
            return "https://streamportal.example" + h + p + q;
        }
        return "https://streamportal.example";
    }

    public FrameLayout rootLayout;
    public FrameLayout webContainer;
    public WebView webView;
    public VideoPlayerView player;
    public NetworkMonitor networkCallback;
    public View customView;
    public WebChromeClient.CustomViewCallback customViewCallback;
    public boolean isTelevision;
    public Toast exitToast;
    /**
     * Each start value lies further back than its window before any real elapsedRealtime reading,
     * so the first comparison always counts as "long ago".
     */
    public long lastEventTime = -10_000L;
    /**
     * With -2500 and a first press at now = 1000, the gap is 3500, which is over 2500, so the
     * first Back on TV always shows the hint.
     */
    public long lastBackPressTime = -2_500L;
    public String homeUrl;
    public boolean navigatingFromIntent;
    public boolean onOfflinePage;
    public boolean pendingRestore;
    public boolean isResumed;
    public boolean isStarted;
    public boolean wasInPictureInPicture;
    public boolean finishOnStop;
    /**
     * Holds only the latest item requested while the activity was not resumed; onResume replays
     * it.
     */
    public MediaItem pendingNavigation;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The device counts as a TV if it is in television UI mode or has the leanback feature;
        // the result changes the exit behaviour and the user agent suffix.
        UiModeManager ui = getSystemService(UiModeManager.class);
        isTelevision = (ui != null && ui.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                || getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
        homeUrl = "https://streamportal.example";

        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(0xFF0E0D0C);
        webContainer = new FrameLayout(this);
        rootLayout.addView(webContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        webView = new WebView(this);
        // The WebView starts invisible; hideCustomView is where the shown code makes it visible.
        webView.setVisibility(View.INVISIBLE);
        webContainer.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        player = new VideoPlayerView(this, new UpdateInstaller(this));
        // The player is added after webContainer, so in the FrameLayout it draws above the web
        // content.
        rootLayout.addView(player, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(rootLayout);
        webContainer.setOnApplyWindowInsetsListener(new InsetsListener());
        configureWebView();

        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        if (cm != null) {
            networkCallback = new NetworkMonitor(this);
            // If registration throws, the field is cleared so that onDestroy does not try to
            // unregister a callback that was never registered.
            try { cm.registerDefaultNetworkCallback(networkCallback); } catch (RuntimeException e) { networkCallback = null; }
        }
        // restoreState returns null when the bundle holds no usable history, and in that case the
        // intent URL is loaded fresh.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            webView.loadUrl(urlFromIntent(getIntent()));
        }
    }

    public final void configureWebView() {
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setSupportMultipleWindows(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        // The suffix marks the device kind and version, for example "<default UA>
        // RalrolioTV/1.5.0" on TV.
        s.setUserAgentString(s.getUserAgentString()
                + (isTelevision ? " RalrolioTV/" : " RalrolioAndroid/") + "1.5.0");

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // The page can set its own cookies, but third-party cookies are refused for this WebView.
        cookies.setAcceptThirdPartyCookies(webView, false);

        webView.setBackgroundColor(0xFF0E0D0C);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.requestFocus();
        WebView.setWebContentsDebuggingEnabled(false);
        // Page script calls this object by the name "RalrolioAndroid", so renaming it breaks the
        // page.
        webView.addJavascriptInterface(new PlayerBridge(this), "RalrolioAndroid");
        webView.setWebViewClient(new PageClient(this));
        webView.setWebChromeClient(new ChromeClient(this));
    }

    /**
     * The steps run in this order: remove the fullscreen view, show the page, set the bars to
     * match the player, then tell WebView once that the view is hidden. The callback is nulled so
     * it is never called twice.
     */
    public final void hideCustomView() {
        if (customView == null) return;
        webContainer.removeView(customView);
        customView = null;
        webView.setVisibility(View.VISIBLE);
        setSystemBarsHidden(player.active);
        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }
        webView.requestFocus();
    }

    public final void exitOnDoubleBack() {
        long now = SystemClock.elapsedRealtime();
        // On TV the first Back only shows a hint; a second one within 2.5 s leaves
        if (isTelevision && (now < lastBackPressTime || now - lastBackPressTime > 2500L)) {
            lastBackPressTime = now;
            if (exitToast != null) exitToast.cancel();
            exitToast = Toast.makeText(this, "Press Back again to leave Ralrolio", Toast.LENGTH_SHORT);
            exitToast.show();
            return;
        }
        if (exitToast != null) { exitToast.cancel(); exitToast = null; }
        finish();
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent e) {
        // While the player is active, every key except Back goes to the player and then to the
        // normal dispatch; false is returned only if neither consumes it.
        if (player.active && e.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            if (!player.handleKey(e) && !super.dispatchKeyEvent(e)) return false;
        } else {
            String t;
            switch (e.getKeyCode()) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: t = "playpause"; break;
                case KeyEvent.KEYCODE_MEDIA_PLAY: t = "play"; break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE: t = "pause"; break;
                case KeyEvent.KEYCODE_MEDIA_STOP: t = "stop"; break;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: t = "forward"; break;
                case KeyEvent.KEYCODE_MEDIA_REWIND: t = "rewind"; break;
                default: t = null;
            }
            // Keys that are not media keys, including Back, take the normal path, which leads Back
            // to onBackPressed.
            if (t == null) return super.dispatchKeyEvent(e);
            // Only the first ACTION_DOWN sends the command to the page. Key-up and auto-repeat
            // events are still consumed so they do not reach the WebView.
            if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0) {
                webView.evaluateJavascript(
                        "window.__ralrolioTv&&window.__ralrolioTv.media('" + t + "')", null);
            }
        }
        return true;
    }

    public final void applyPendingNavigation(MediaItem m) {
        if (isFinishing() || isDestroyed()) return;
        // Away from the foreground and not in PiP, loading is deferred, and a later request
        // overwrites an earlier one.
        if (!isResumed && !isInPictureInPictureMode()) {
            pendingNavigation = m;
            return;
        }
        pendingNavigation = null;
        // The fullscreen web video is closed first so that it does not stay above the native
        // player.
        if (customView != null) hideCustomView();
        player.load(m);
    }

    public final void setSystemBarsHidden(boolean hidden) {
        // From Android R onward the insets controller is used; older versions fall back to the
        // deprecated visibility flags, and passing 0 clears them all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController c = getWindow().getInsetsController();
            if (c == null) return;
            if (hidden) {
                SystemBars.setBarsBehavior(c);
                c.hide(WindowInsets.Type.systemBars());
                return;
            }
            c.show(WindowInsets.Type.systemBars());
            return;
        }
        getWindow().getDecorView().setSystemUiVisibility(hidden
                ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                : 0);
    }

    @Override
    public final void onBackPressed() {
        // The order is player first, then fullscreen web video, then the exit prompt on the offline
        // page, and otherwise the page's own back handler.
        if (player.active) {
            PlayerControls controls = player.controls;
            // With locked controls, Back only shows the controls and a message and then
            // reschedules them, so the player keeps playing.
            if (controls != null && controls.locked) {
                controls.setControlsVisible(true);
                player.controls.showMessage("Locked: unlock to close");
                player.scheduleShowControls();
            } else {
                player.stopWithReason("user", null);
            }
            return;
        }
        if (customView != null) { hideCustomView(); return; }
        if (onOfflinePage) {
            exitOnDoubleBack();
            return;
        }
        // The page's back handler returns true if it handled the press; that result goes to
        // BackNavigationCallback, and exceptions in the script map to false.
        webView.evaluateJavascript(
                "(function(){try{return !!(window.__ralrolioTv&&window.__ralrolioTv.back());}catch(e){return false;}})()",
                new BackNavigationCallback(this));
    }

    @Override
    public final void onStart() {
        super.onStart();
        isStarted = true;
        // onStop sets this flag and this method clears it; onResume clears it as well.
        player.stopRequested = false;
        // Views that onStop detached are attached again only when a session is active and the VLC
        // output reports them as detached.
        if (player.active && player.mediaPlayer != null && player.videoLayout != null
                && !player.mediaPlayer.getVLCVout().areViewsAttached()) {
            try {
                player.mediaPlayer.detachViews();
                player.attachVideoLayout();
                player.mediaPlayer.attachViews(player.videoLayout, null, true, false);
                player.mediaPlayer.setVideoScale(player.fillScreen
                        ? MediaPlayer.ScaleType.SURFACE_FILL : MediaPlayer.ScaleType.SURFACE_BEST_FIT);
                // Until the surfaces exist, the video track stays off.
                if (!player.surfacesCreated) player.mediaPlayer.setVideoTrackEnabled(false);
            } catch (RuntimeException ignored) {
            }
        }
        // Playback resumes only if it was playing when stopped while in PiP and the activity is
        // still in PiP.
        if (wasInPictureInPicture && isInPictureInPictureMode()) player.resumeIfPaused();
        wasInPictureInPicture = false;
    }

    @Override
    public final void onStop() {
        isStarted = false;
        if (player.active && player.playing) {
            // The PiP state is recorded only when something was playing, because onStart reads it
            // to decide whether to resume.
            wasInPictureInPicture = isInPictureInPictureMode();
            player.pausePlayback();
        }
        player.stopRequested = true;
        player.resumeOnFocus = false;
        if (player.mediaPlayer != null) {
            try {
                // Views are detached while stopped so the VLC output is not left bound to a
                // surface that may go away.
                if (player.mediaPlayer.getVLCVout().areViewsAttached()) player.mediaPlayer.detachViews();
            } catch (RuntimeException ignored) {
            }
        }
        // finishOnStop is set when PiP is left while not resumed, as happens when the PiP window
        // is closed; playback is then stopped here.
        if (finishOnStop && !isInPictureInPictureMode()) {
            finishOnStop = false;
            wasInPictureInPicture = false;
            pendingNavigation = null;
            player.stopWithReason("user", null);
        }
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        pendingNavigation = null;
        if (player.active) player.stopWithReason("user", null);
        if (networkCallback != null) {
            ConnectivityManager cm = getSystemService(ConnectivityManager.class);
            if (cm != null) cm.unregisterNetworkCallback(networkCallback);
        }
        // The WebView is taken out of its parent before destroy() is called on it.
        webContainer.removeView(webView);
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null && intent.getData() != null) {
            pendingNavigation = null;
            // The flag is true only for the length of the stop call and is reset before the new
            // URL loads.
            navigatingFromIntent = true;
            player.stopWithReason("user", null);
            navigatingFromIntent = false;
            webView.loadUrl(urlFromIntent(intent));
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        isResumed = true;
        // Coming back to the foreground cancels any stop that was planned for leaving PiP.
        finishOnStop = false;
        player.stopRequested = false;
        player.enteringPip = false;
        webView.onResume();
        MediaItem queued = pendingNavigation;
        if (queued != null) {
            // The field is cleared before the replay; because isResumed is now true,
            // applyPendingNavigation loads the item instead of queuing it again.
            pendingNavigation = null;
            applyPendingNavigation(queued);
            // A "ralrolio:player" event is sent to the page after the deferred item loads.
            webView.evaluateJavascript("try{window.dispatchEvent(new Event('ralrolio:player'))}catch(e){}", null);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this state back through restoreState.
        webView.saveState(outState);
    }

    @Override
    public final void onPause() {
        isResumed = false;
        // Cookies are written to storage before the app may be stopped.
        CookieManager.getInstance().flush();
        // The host pause is skipped while in PiP or entering it, and on Android S and later also
        // when PiP is allowed.
        if (!isInPictureInPictureMode()
                && !player.inPictureInPicture
                && !player.enteringPip
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !player.isPipAllowed())) {
            player.onHostPaused();
        }
        webView.onPause();
        super.onPause();
    }

    @Override
    public final void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Before Android S, leaving the app starts PiP here when the player allows it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && player.isPipAllowed()) player.enterPip();
    }

    @Override
    public final void onPictureInPictureModeChanged(boolean pip, Configuration config) {
        super.onPictureInPictureModeChanged(pip, config);
        Handler h = player.handler;
        Activity a = player.activity;
        player.inPictureInPicture = pip;
        player.enteringPip = false;
        if (player.active && player.controls != null) {
            // Brightness is changed only while a player session with controls exists; the new
            // attributes take effect through setAttributes.
            WindowManager.LayoutParams lp = a.getWindow().getAttributes();
            if (pip) {
                // In PiP the window brightness is saved in savedBrightness and -1 (the system default)
                // is applied; leaving PiP restores it.
                player.savedBrightness = lp.screenBrightness;
                lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            } else {
                lp.screenBrightness = player.savedBrightness;
                player.savedBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            }
            a.getWindow().setAttributes(lp);
            // In PiP the pending auto-hide, any dialog and the controls are removed; on return the
            // controls are shown again, and locked controls are scheduled again.
            if (pip) {
                h.removeCallbacks(player.hideControlsRunnable);
                player.dismissDialog();
                player.controls.setControlsVisible(false);
                player.controls.setVisibility(View.GONE);
            } else {
                player.controls.setVisibility(View.VISIBLE);
                player.showControls();
                if (player.controls.locked) player.scheduleShowControls();
            }
            // The meaning of the argument 5 is decided inside DelayedPlayerAction.
            h.post(new DelayedPlayerAction(player, 5));
        }
        if (pip) {
            finishOnStop = false;
        } else if (!isStarted) {
            finishOnStop = false;
            wasInPictureInPicture = false;
            pendingNavigation = null;
            player.stopWithReason("user", null);
        } else {
            finishOnStop = !isResumed;
            setSystemBarsHidden(player.active || customView != null);
        }
    }
}
