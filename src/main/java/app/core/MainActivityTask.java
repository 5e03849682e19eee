package app.core;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import space.ralrolio.tv.MainActivity;

// One of several MainActivity tasks, selected by action.
public final class MainActivityTask implements Runnable {
    public final int action;
    public final MainActivity activity;

    public MainActivityTask(final MainActivity activity, final int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                // Back online: leave the offline page for the last page.
                if (activity.onOfflinePage) {
                    activity.pendingRestore = true;
                    activity.webView.loadUrl(activity.homeUrl);
                }
                break;
            case 1: {
                // The renderer is gone: replace the WebView and restore or reload its page.
                final MainActivity activity = this.activity;
                // The task is posted, so the activity may already be finishing. A new WebView then
                // would outlive it.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    // The custom view came from the dead renderer.
                    if (activity.customView != null) activity.hideCustomView();
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    final Bundle state = new Bundle();
                    // saveState returns null on failure. The offline page is never saved, so it is
                    // never restored.
                    final boolean restored = !activity.onOfflinePage && activity.webView.saveState(state) != null;
                    // Read before destroy, while the old view still answers.
                    final String wasUrl = activity.webView.getUrl();

                    activity.webContainer.removeView(activity.webView);
                    activity.webView.destroy();
                    (activity.webView = new WebView(activity)).setVisibility(View.INVISIBLE); // shown again once a page commits
                    // Index 0 keeps the WebView below views added later, such as a custom view.
                    activity.webContainer.addView(activity.webView, 0, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    // Configured before any load so the clients handle the first page.
                    activity.configureWebView();

                    // From the offline page the portal's last page is tried again.
                    if (activity.onOfflinePage) activity.webView.loadUrl(activity.homeUrl);
                    else if (!restored || activity.webView.restoreState(state) == null) {
                        // Reload the old URL only if it is still one of ours.
                        activity.webView.loadUrl(wasUrl == null || !MainActivity.isRalrolioUrl(Uri.parse(wasUrl)) ? activity.homeUrl : wasUrl);
                    }
                }
                break;
            }
            case 2:
                // try/catch keeps page errors from surfacing, and the null callback discards the
                // result.
                activity.webView.evaluateJavascript("try{window.dispatchEvent(new Event('ralrolio:player'))}catch(e){}", null);
                break;
            default:
                // Any action other than 0 to 2 stops playback with reason "user".
                activity.pendingNavigation = null;
                activity.player.stopWithReason("user", null);
                break;
        }
    }
}
