package app.core;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import space.ralrolio.tv.MainActivity;

public final class PageClient extends WebViewClient {
    private static final String OFFLINE_PAGE = "file:///android_asset/offline.html";
    /**
     * Milliseconds after a gesture during which a redirect still counts as user-initiated.
     */
    private static final long LAST_EVENT_TIMEOUT = 10000L;

    public final MainActivity activity;

	public PageClient(final MainActivity activity) {
        this.activity = activity;
    }

    // Keep homeUrl on the page the user is on.
    @Override
    public final void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        final MainActivity activity = this.activity;
        // The offline page and foreign URLs never become homeUrl, so recovery returns to the last
        // page of this site.
        if (!activity.onOfflinePage && url != null && MainActivity.isRalrolioUrl(Uri.parse(url))) activity.homeUrl = url;
    }

    // Show the WebView once a page commits, unless a custom view is up.
    @Override
    public final void onPageCommitVisible(WebView view, String url) {
        final MainActivity activity = this.activity;
        // The replacement WebView starts INVISIBLE, so both commit and finish make it visible
        // again.
        activity.webView.setVisibility(activity.customView == null ? View.VISIBLE : View.GONE);
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        final MainActivity activity = this.activity;
        activity.webView.setVisibility(activity.customView == null ? View.VISIBLE : View.GONE);
        // Writes cookies to storage so they survive the process being killed.
        CookieManager.getInstance().flush();
        // After returning from the offline page, drop the history that led there.
        if (activity.pendingRestore && !OFFLINE_PAGE.equals(url)) {
            activity.pendingRestore = false;
            view.clearHistory();
        }
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        final boolean offline = OFFLINE_PAGE.equals(url);
        MainActivity activity = this.activity;
        // onOfflinePage is true exactly while the offline page loads; any other page start clears it.
        activity.onOfflinePage = offline;
        if (!activity.onOfflinePage && url != null && MainActivity.isRalrolioUrl(Uri.parse(url))) activity.homeUrl = url;
    }

    // A failed main-frame load shows the offline page.
    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Subresource errors are ignored. The URL check stops a loop when the offline page itself
        // fails.
        if (request.isForMainFrame() && !OFFLINE_PAGE.equals(request.getUrl().toString())) {
            activity.onOfflinePage = true;
            view.loadUrl(OFFLINE_PAGE);
        }
    }

    // Rebuild the WebView after its renderer died instead of crashing.
    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        final MainActivity activity = this.activity;
        activity.webContainer.post(new MainActivityTask(activity, 1));
        // Returning true keeps the app process alive. The dead WebView can't be reused, so it is
        // replaced.
        return true;
    }

    // Foreign main-frame URLs never load in the WebView; they open in another app only on a user gesture or a redirect shortly after one.
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, final WebResourceRequest request) {
        Uri uri = request.getUrl();
        boolean mainFrame = request.isForMainFrame();
        final MainActivity activity = this.activity;
        // Recorded even for own URLs, so a redirect to another app within 10 s of the tap still
        // opens.
        if (mainFrame && request.hasGesture()) activity.lastEventTime = SystemClock.elapsedRealtime();
        // This site's URLs load in place, in any frame.
        if (MainActivity.isRalrolioUrl(uri)) return false;
        if (!request.isForMainFrame()) return false;
        if (request.hasGesture()
                || (request.isRedirect() && SystemClock.elapsedRealtime() - activity.lastEventTime < LAST_EVENT_TIMEOUT)) {
            try {
                // CATEGORY_BROWSABLE limits the target to activities that accept links.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri)
                        .addCategory(Intent.CATEGORY_BROWSABLE));
            } catch (ActivityNotFoundException ignored) {
            }
        }
        // True for every foreign main-frame URL, opened or not, so the WebView never loads it.
        return true;
    }
}
