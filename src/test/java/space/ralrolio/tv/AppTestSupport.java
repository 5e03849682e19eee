package space.ralrolio.tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import java.util.Collections;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import app.core.PlayerBridge;

/** Plays the host's part in the tests: starts MainActivity as Android would and reaches its bridge. */
final class AppTestSupport {
    private AppTestSupport() {
    }

    static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    static PlayerBridge bridge(MainActivity activity) {
        return (PlayerBridge) web(activity).getJavascriptInterface("RalrolioAndroid");
    }

    static ShadowWebView web(MainActivity activity) {
        return shadowOf(activity.webView);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void setFeature(String feature) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(feature, true);
    }

    /** Installs an app whose activity takes VIEW intents matching the filter. */
    static void installViewer(String packageName, String label, String type, String... schemes) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName component = new ComponentName(packageName, packageName + ".Viewer");
        ActivityInfo info = shadowOf(pm).addActivityIfNotPresent(component);
        info.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            if (type != null) filter.addDataType(type);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalArgumentException(e);
        }
        for (String scheme : schemes) filter.addDataScheme(scheme);
        shadowOf(pm).addIntentFilterForActivity(component, filter);
    }

    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture, boolean redirect) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return redirect; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
