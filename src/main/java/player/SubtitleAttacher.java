/*
 * Attaches a downloaded subtitle file to playback once SubtitleLoader has posted it back to the
 * player's handler. It acts only while the same item and the same media player are still current.
 * It snapshots the existing subtitle track ids, queues that state on player.pendingTracks, and
 * adds the file as a slave. Failure at any step is reported through onSubtitleFailed.
 */
package player;

import android.net.Uri;

import java.io.File;
import java.util.ArrayDeque;

import org.videolan.libvlc.MediaPlayer;

import app.core.UpdateDownloader;

public final class SubtitleAttacher implements Runnable {
	public final VideoPlayerView player;
	public final MediaItem item;
	public final MediaPlayer mediaPlayer;
	public final File subtitleFile;
	public final ExternalSubtitle source;

	public SubtitleAttacher(VideoPlayerView player, MediaItem item, MediaPlayer mediaPlayer, File subtitleFile, ExternalSubtitle source) {
		this.player = player;
		this.item = item;
		this.mediaPlayer = mediaPlayer;
		this.subtitleFile = subtitleFile;
		this.source = source;
	}

	@Override
	public void run() {
		ArrayDeque<SubtitleState> pending = player.pendingTracks;
		if (player.active && player.media == item) {
			MediaPlayer current = player.mediaPlayer;
			// A result for a replaced media player is dropped without any report.
			if (current != null && current == mediaPlayer) {
				if (subtitleFile == null) {
					player.onSubtitleFailed(source);
				} else {
					SubtitleState state = new SubtitleState(source);
					// Track ids present before the subtitle is added.
					MediaPlayer.TrackDescription[] spuTracks = player.mediaPlayer.getSpuTracks();
					if (spuTracks != null) {
						for (MediaPlayer.TrackDescription description : spuTracks) {
							state.existingTracks.put(description.id, true);
						}
					}
					// The state is queued before addSlave and taken out again if that returns
					// false, so the queue holds only subtitles that were accepted.
					pending.addLast(state);
					if (!player.mediaPlayer.addSlave(0, Uri.fromFile(subtitleFile), true)) {
						pending.remove(state);
						player.onSubtitleFailed(source);
					} else {
						// After a successful add, an UpdateDownloader with this state is scheduled
						// 8 s later.
						player.handler.postDelayed(new UpdateDownloader(player, state, source, 1), 8000L);
					}
				}
			}
		}
	}
}
