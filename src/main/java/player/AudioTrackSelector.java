/*
 * Applies an audio track picked by list position: it stores that entry's id on the player and,
 * when a media player exists, switches it at once.
 */
package player;

import org.videolan.libvlc.MediaPlayer;

public final class AudioTrackSelector implements TrackListener {
	public final VideoPlayerView player;
	public final MediaPlayer.TrackDescription[] tracks;

	public AudioTrackSelector(VideoPlayerView player, MediaPlayer.TrackDescription[] tracks) {
		this.player = player;
		this.tracks = tracks;
	}

	@Override
	public void onTrackSelected(int index) {
		// The chained assignment keeps the chosen id on the player even when no media player
		// exists yet.
		int id = player.audioTrackId = tracks[index].id;
		MediaPlayer mediaPlayer = player.mediaPlayer;
		if (mediaPlayer != null) {
			mediaPlayer.setAudioTrack(id);
		}
	}
}
