/*
 * Applies a subtitle choice: it records either a built-in track id or an external subtitle as the
 * player's selection, then passes trackId to the media player when one exists.
 */
package player;

import org.videolan.libvlc.MediaPlayer;

public final class SpuTrackSetter implements Runnable {
	public final VideoPlayerView player;
	public final ExternalSubtitle source;
	public final int trackId;

	public SpuTrackSetter(VideoPlayerView player, ExternalSubtitle source, int trackId) {
		this.player = player;
		this.source = source;
		this.trackId = trackId;
	}

	@Override
	public void run() {
		// With an external subtitle selected, subtitleTrackId holds Integer.MIN_VALUE instead of trackId.
		player.subtitleTrackId = source != null ? Integer.MIN_VALUE : trackId;
		player.selectedSubtitle = source;
		MediaPlayer mediaPlayer = player.mediaPlayer;
		if (mediaPlayer != null) {
			// The same trackId reaches the media player whether or not an external source was
			// recorded.
			mediaPlayer.setSpuTrack(trackId);
		}
	}
}
