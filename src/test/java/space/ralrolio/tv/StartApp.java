/*
 * Launches MainActivity under Robolectric with either a launcher intent or a view intent built
 * from the "link" system property. It then prints the web view's last loaded URL, the object
 * registered as the RalrolioAndroid JavaScript interface, the user agent, and the whole view tree.
 */
package space.ralrolio.tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app here, as the launcher would (or a link, given as -Dlink=ralrolio://...), and
 * prints what the screen holds. Run with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        String link = System.getProperty("link", "");
        // An unset or empty link property gives the launcher intent; any other value is parsed as
        // a URI.
        Intent intent = link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // setup() drives the activity through its lifecycle up to visible, so the web view is read
        // after onCreate and onResume.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        System.out.println("Loaded URL: " + shadowOf(activity.webView).getLastLoadedUrl());
        System.out.println("Bridge: RalrolioAndroid -> "
                + shadowOf(activity.webView).getJavascriptInterface("RalrolioAndroid"));
        System.out.println("User agent: " + activity.webView.getSettings().getUserAgentString());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Any visibility other than VISIBLE or GONE is printed as invisible.
        String shown = view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE ? " (gone)" : " (invisible)";
        System.out.println(indent + view.getClass().getSimpleName() + text + shown);
        if (view instanceof ViewGroup) {
            // Depth-first recursion adds two spaces per level, so a grandchild of the decor view
            // is printed with four.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
