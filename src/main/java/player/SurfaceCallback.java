package player;

import android.os.Handler;

import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * Tracks whether the video surface exists.
 */
public final class SurfaceCallback implements IVLCVout.Callback {
	public final VideoPlayerView player;

	public SurfaceCallback(VideoPlayerView player) {
		this.player = player;
	}

	@Override
	public void onSurfacesCreated(IVLCVout vout) {
		Handler handler = player.handler;
		player.surfacesCreated = true;
		if (player.active) {
			MediaPlayer mediaPlayer = player.mediaPlayer;
			if (mediaPlayer != null) {
				mediaPlayer.setVideoTrackEnabled(true);
				// For a prepared, paused, non-live item with a known duration, one frame
				// refresh is scheduled 400 ms later. The earlier pending refresh is removed first.
				if (player.started && !player.playing && !player.media.live && player.duration > 0L) {
					handler.removeCallbacks(player.frameRefreshRunnable);
					handler.postDelayed(player.frameRefreshRunnable, 400L);
				}
			}
		}
	}

	@Override
	public void onSurfacesDestroyed(IVLCVout vout) {
		player.surfacesCreated = false;
	}
}
