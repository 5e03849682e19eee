/*
 * Runs one of four small tasks picked by kind, reading its two inputs from the untyped first and
 * second slots. Kind 0 opens a URI from the bridge's activity. Kind 1 hands a media item to that
 * activity's pending navigation. Kind 2 stops and releases a LibVLC player. Any other kind loads
 * an external subtitle into a player view. The casts in run are unchecked, so each kind needs
 * objects of the matching types or it throws ClassCastException.
 */
package app.core;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import player.ExternalSubtitle;
import player.MediaItem;
import player.VideoPlayerView;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;

// One of several small tasks, selected by kind.
public final class ActionRunnable implements Runnable {
    /**
     * Only 0, 1 and 2 have their own case; every other value, negative ones included, takes the
     * subtitle branch.
     */
    public final int kind;
    public final Object first;
    public final Object second;

    public ActionRunnable(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // Open the URI in a browsable app.
                PlayerBridge bridge = (PlayerBridge) this.first;
                // ACTION_VIEW with CATEGORY_BROWSABLE limits the targets to activities that accept
                // being opened from a link.
                Uri toParse = (Uri) this.second;
                Context context = bridge.activity;
                Intent intent = new Intent(Intent.ACTION_VIEW, toParse);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);

                try {
                    context.startActivity(intent);

                } catch (ActivityNotFoundException ex) {
                    // No app to open it.
                }
                break;
            case 1:
                PlayerBridge bridge2 = (PlayerBridge) this.first;
                MediaItem item = (MediaItem) this.second;
                bridge2.activity.applyPendingNavigation(item);
                break;
            case 2:
                MediaPlayer p = (MediaPlayer) this.first;
                // vlc may be null, and then only the player itself is released.
                LibVLC vlc = (LibVLC) this.second;
                // A RuntimeException from any of the three calls is swallowed and ends the block
                // there, so the calls after it are skipped.
                try {
                    // Stop first, then release the player and the LibVLC instance if given.
                    p.stop();
                    p.release();
                    if (vlc != null) vlc.release();
                } catch (RuntimeException ignored) {
                }
                break;
            default:
                VideoPlayerView v = (VideoPlayerView) this.first;
                ExternalSubtitle sub = (ExternalSubtitle) this.second;
                v.loadSubtitle(sub);
                break;
        }
    }
}
