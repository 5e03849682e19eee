/*
 * Static helpers over PictureInPictureParams.Builder: one enables seamless resizing, one ties
 * auto-enter to the playing flag, and one turns auto-enter off.
 */
package player;

import android.app.PictureInPictureParams;

public abstract class PipParams {
    public static void setSeamlessResize(PictureInPictureParams.Builder builder) {
        builder.setSeamlessResizeEnabled(true);
    }

    public static void setAutoEnter(PictureInPictureParams.Builder builder, boolean playing) {
        builder.setAutoEnterEnabled(playing);
    }

    public static void disableAutoEnter(PictureInPictureParams.Builder builder) {
        builder.setAutoEnterEnabled(false);
    }
}
