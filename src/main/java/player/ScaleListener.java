/*
 * Tracks the cumulative pinch scale of one gesture and, when it ends, switches the player into or
 * out of fill mode.
 */
package player;

import android.view.ScaleGestureDetector;

// Pinch out fills the screen with the video, pinch in goes back.
public final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    public final VideoPlayerView player;
    /**
     * Product of every scale factor since the gesture began; reset to 1 at each start.
     */
    public float scale = 1f;

    public ScaleListener(VideoPlayerView player) {
        this.player = player;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Factors multiply, so 1.1 then 1.05 gives about 1.155.
        scale *= detector.getScaleFactor();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        scale = 1f;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // The 1.12 and 0.89 thresholds leave a dead zone where small pinches change nothing. The
        // fillScreen checks skip reapplying the current mode.
        if (scale > 1.12f && !player.fillScreen) VideoPlayerView.applyFill(player, true);
        else if (scale < 0.89f && player.fillScreen) VideoPlayerView.applyFill(player, false);
    }
}
