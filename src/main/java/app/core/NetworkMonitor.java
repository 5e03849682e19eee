/*
 * Listens for networks becoming available and, for each one, queues MainActivityTask action 0 on
 * the UI thread to leave the offline page.
 */
package app.core;

import android.net.ConnectivityManager;
import android.net.Network;

import space.ralrolio.tv.MainActivity;

// Retries the page when a network becomes available.
public final class NetworkMonitor extends ConnectivityManager.NetworkCallback {

    public final MainActivity activity;

    public NetworkMonitor(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAvailable(Network network) {
        MainActivity activity = this.activity;
        // runOnUiThread moves the WebView work to the UI thread, whatever thread delivers this
        // callback.
        activity.runOnUiThread(new MainActivityTask(activity, 0));
    }
}
