package player;

import android.media.session.MediaSession;

/**
 * Session transport controls map onto player actions. Rewind and fast-forward step by media.seekStep.
 */
public final class MediaSessionCallback extends MediaSession.Callback {
	public final VideoPlayerView player;

	public MediaSessionCallback(VideoPlayerView player) {
		this.player = player;
	}

	@Override
	public void onPlay() {
		VideoPlayerView.applyPlaying(player, true);
	}

	@Override
	public void onPause() {
		VideoPlayerView.applyPlaying(player, false);
	}

	@Override
	public void onRewind() {
		player.seekRelative(-player.media.seekStep);
	}

	@Override
	public void onFastForward() {
		player.seekRelative(player.media.seekStep);
	}

	@Override
	public void onSkipToNext() {
		// Skip is honoured only when there is a next item.
		if (player.media.hasNext) player.stopWithReason("next", null);
	}

	@Override
	public void onSeekTo(long position) {
		player.seekTo(position);
	}

	@Override
	public void onStop() {
		player.stopWithReason("user", null);
	}
}
