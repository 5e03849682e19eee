package app.core;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import space.ralrolio.tv.MainActivity;

// Denies web permissions and shows fullscreen video custom views.
public final class ChromeClient extends WebChromeClient {

    public final MainActivity activity;

    public ChromeClient(final MainActivity activity) {
        this.activity = activity;
    }

    // A 1x1 blank poster instead of the default placeholder.
    @Override
    public final Bitmap getDefaultVideoPoster() {
        // A new ARGB_8888 bitmap is fully transparent, so nothing is drawn before the first frame.
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }

    // Deny geolocation without remembering the choice.
    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // retain=false stores nothing, so every later request is asked again and denied again.
        callback.invoke(origin, false, false);
    }

    @Override
    public final void onHideCustomView() {
        activity.hideCustomView();
    }

    // Deny every web permission request.
    @Override
    public final void onPermissionRequest(PermissionRequest request) {
        request.deny();
    }

    @Override
    public final void onShowCustomView(View customView, WebChromeClient.CustomViewCallback callback) {
        MainActivity activity = this.activity;

        // Only one custom view at a time.
        if (activity.customView != null) {
            // A second request is ended at once so WebView doesn't wait on a view that never
            // shows.
            callback.onCustomViewHidden();
        } else {
            activity.customView = customView;
            activity.customViewCallback = callback;
            // Added after the WebView, which sits at index 0, so it covers it at full size.
            activity.webContainer.addView(customView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // GONE rather than INVISIBLE. The page callbacks also keep it GONE while a custom view
            // is up.
            activity.webView.setVisibility(View.GONE);
            activity.setSystemBarsHidden(true);
            // Focus moves to the custom view so remote keys control the video.
            customView.requestFocus();
        }
    }
}
