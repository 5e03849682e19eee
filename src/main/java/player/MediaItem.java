package player;

import android.net.Uri;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

// One playable item.
public final class MediaItem {

    public final String sessionId, title, subtitle, contentId, subtitleLanguage, audioLanguage, referrer, userAgent;
    public final Uri uri;
    public final double startSeconds, subtitleScale;
    public final boolean live, hasNext, pictureInPicture;
    public final int seekStep, bufferMs;
    public final float speed;
    public final List subtitles; // external subtitle tracks

    public MediaItem(
            String sessionId,
            Uri uri,
            String title,
            String subtitle,
            String contentId,
            double startSeconds,
            boolean live,
            boolean hasNext,
            List subtitles,
            double subtitleScale,
            String subtitleLanguage,
            String audioLanguage,
            int seekStep,
            float speed,
            int bufferMs,
            boolean pictureInPicture,
            String userAgent,
            String referrer
    ) {
        this.sessionId = sessionId;
        this.uri = uri;
        this.title = title;
        this.subtitle = subtitle;
        this.contentId = contentId;
        this.startSeconds = startSeconds;
        this.live = live;
        this.hasNext = hasNext;
        // The subtitle menu reads each element as an ExternalSubtitle.
        this.subtitles = subtitles;
        this.subtitleScale = subtitleScale;
        this.subtitleLanguage = subtitleLanguage;
        this.audioLanguage = audioLanguage;
        this.seekStep = seekStep;
        this.speed = speed;
        this.bufferMs = bufferMs;
        this.pictureInPicture = pictureInPicture;
        this.userAgent = userAgent;
        this.referrer = referrer;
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
