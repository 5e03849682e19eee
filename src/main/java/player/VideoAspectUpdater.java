/*
 * Reads the current video track and stores the player's displayed video size, adjusted for sample
 * aspect ratio and orientation. It then refreshes picture-in-picture only when that size changed.
 */
package player;

import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;

public final class VideoAspectUpdater implements Runnable {
	public final VideoPlayerView player;

	public VideoAspectUpdater(VideoPlayerView player) {
		this.player = player;
	}

	@Override
	public void run() {
		if (player.active && player.mediaPlayer != null) {
			IMedia.VideoTrack track;
			try {
				track = player.mediaPlayer.getCurrentVideoTrack();
			} catch (RuntimeException ignored) {
				track = null;
			}
			if (track == null) {
				// When no track is available yet, it retries every 1.5 s until the counter reaches
				// 3; starting from 0, that is two more tries.
				if (++player.voutRetryCount < 3)
					player.handler.postDelayed(this, 1500);
				return;
			}
			if (track.width <= 0 || track.height <= 0) return;
			double width = track.width;
			double height = track.height;
			// The width is scaled by the sample aspect ratio, so 720×576 with 16:15 becomes
			// 768×576.
			if (track.sarNum > 0 && track.sarDen > 0) width = width * track.sarNum / track.sarDen;
			// Orientation values of 4 and above swap the two sides.
			if (track.orientation >= 4) { double tmp = width; width = height; height = tmp; }
			int w = (int) Math.round(width);
			int h = (int) Math.round(height);
			// An unchanged size returns early and skips the picture-in-picture update.
			if (w <= 0 || h <= 0 || (w == player.videoWidth && h == player.videoHeight)) return;
			player.videoWidth = w;
			player.videoHeight = h;
			player.updatePictureInPicture();
		}
	}
}
