package player;

import android.net.Uri;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

// One playable item.
public final class MediaItem {

    public final String id, title, subtitle, artworkUrl, mimeType, referer, category, userAgent;
    public final Uri uri;
    public final double durationSeconds, startPosition;
    public final boolean autoplay, live, muted;
    public final int width, rotation;
    public final float aspectRatio;
    public final List tags; // external subtitle tracks

    public MediaItem(
            String id,
            Uri uri,
            String title,
            String subtitle,
            String artworkUrl,
            double durationSeconds,
            boolean autoplay,
            boolean live,
            List subtitles,
            double startPosition,
            String mimeType,
            String referer,
            int width,
            float aspectRatio,
            int rotation,
            boolean muted,
            String userAgent,
            String category
    ) {
        this.id = id;
        this.uri = uri;
        this.title = title;
        this.subtitle = subtitle;
        this.artworkUrl = artworkUrl;
        this.durationSeconds = durationSeconds;
        this.autoplay = autoplay;
        this.live = live;
        // The subtitles argument is stored as tags; the subtitle menu reads each element as an
        // ExternalSubtitle.
        this.tags = subtitles;
        this.startPosition = startPosition;
        this.mimeType = mimeType;
        this.referer = referer;
        this.width = width;
        this.aspectRatio = aspectRatio;
        this.rotation = rotation;
        this.muted = muted;
        this.userAgent = userAgent;
        this.category = category;
    }

    // Returns the trimmed string value of key, or null when it is missing, not a String or blank.
    public static String optTrimmedString(JSONObject json, String key) {
        Object value = json.opt(key);
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (!text.isEmpty()) return text;
        }
        return null;
    }


    // As above but also rejects values longer than 512 characters or containing control characters.
    public static String optSafeString(JSONObject json, String key) {
        Object value = json.opt(key);
        if (!(value instanceof String)) return null;
        String s = (String) value;
        // Length is checked before trimming, so padding counts toward the 512 limit.
        if (s.length() > 512) return null;
        for (int i = 0; i < s.length(); i++) {
            // isISOControl also matches tab, newline and carriage return, so any of them rejects
            // the value.
            if (Character.isISOControl(s.charAt(i))) return null;
        }
        // Reads the key again to get the trimmed value; a whitespace-only value still gives null.
        return optTrimmedString(json, key);
    }

    // Parses a media URL. Only http/https with a non-empty host get through.
    public static Uri parseHttpUri(String raw) {
        if (raw == null) return null;
        Uri uri = Uri.parse(raw);
        // Lowercasing with Locale.ROOT lets "HTTPS" pass whatever the device language is.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("https") && !scheme.equals("http")) return null; // also blocks javascript: and intent:
        // A URI with no authority, such as "http:foo", has a null host and is rejected.
        if (uri.getHost() == null || uri.getHost().isEmpty()) return null;
        return uri;
    }

    // Returns a finite numeric value, or fallback when absent or unusable.
    public static double optFiniteDouble(JSONObject json, String key, double fallback) {
        Object value = json.opt(key);
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            // NaN and infinities also give the fallback, so callers always get a finite number.
            if (!Double.isNaN(d) && !Double.isInfinite(d)) return d;
        }
        return fallback;
    }
}
