package app.core;

import android.webkit.ValueCallback;

import space.ralrolio.tv.MainActivity;

// Handles the page's answer to a back press.
public final class BackNavigationCallback implements ValueCallback {
    public final MainActivity activity;

    public BackNavigationCallback(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceiveValue(Object value) {
        // evaluateJavascript returns JSON, so only a JavaScript boolean true arrives as "true". A
        // string "true" would arrive quoted.
        final String result = (String) value;
        MainActivity activity = this.activity;

        if ("true".equals(result)) {
            // The page consumed the back press itself.
            activity.lastBackPressTime = -2500;
        } else if (activity.webView.canGoBack()) {
            activity.lastBackPressTime = -2500;
            activity.webView.goBack();
        } else {
            activity.exitOnDoubleBack(); // no history left
        }
    }
}
