/*
 * Immutable holder for a side-loaded subtitle's URI, language and the title the subtitle chooser
 * shows.
 */
package player;

import android.net.Uri;

// A side-loaded subtitle track.
public final class ExternalSubtitle {

    public final Uri uri;
    public final String language;
    public final String title;

    public ExternalSubtitle(Uri uri, String language, String title) {
        this.uri = uri;
        this.language = language;
        this.title = title;
    }
}
