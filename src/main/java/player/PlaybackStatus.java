/*
 * Holds one shared, mutable playback status and builds a JSONObject from it. Nullable strings are
 * written as JSON null rather than dropped.
 */
package player;

import java.util.ArrayDeque;

import org.json.JSONException;
import org.json.JSONObject;

// Current playback state, serialized by toJson().
public final class PlaybackStatus {

    /**
     * One instance, reached through this static field.
     */
    public static final PlaybackStatus instance = new PlaybackStatus();

    public final ArrayDeque<JSONObject> queue = new ArrayDeque<>();

    public String sessionId,
                  contentId,
                  phase = "idle",
                  closedBy,
                  error;
    public double position,
                  duration;

    public boolean ready,
                   dirty;

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // JSONObject.put throws for NaN or infinite doubles. The exception is swallowed, so keys
        // after a failing put are absent from the result.
        try {
            json.put("sessionId", sessionId != null ? sessionId : JSONObject.NULL);
            json.put("contentId", contentId != null ? contentId : JSONObject.NULL);
            json.put("phase", phase);
            json.put("position", position);
            json.put("duration", duration);
            json.put("closedBy", closedBy != null ? closedBy : JSONObject.NULL);
            json.put("error", error != null ? error : JSONObject.NULL);
            json.put("dirty", dirty);
        } catch (JSONException ignored) { }
        return json;
    }

    /**
     * Maps NaN, either infinity and negatives to 0 and returns anything else unchanged, e.g. -3.5
     * gives 0 and 12.0 gives 12.0. Its results are finite, so put does not throw for them.
     */
    public static double clampNonNegative(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value) || value < 0) return 0;
        return value;
    }
}
