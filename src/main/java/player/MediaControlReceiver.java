package player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Action 0 handles control intents; any other action only pauses playback.
 */
public final class MediaControlReceiver extends BroadcastReceiver {
	public final VideoPlayerView player;
	public final int action;

	public MediaControlReceiver(VideoPlayerView player, int action) {
		this.player = player;
		this.action = action;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		switch (action) {
			case 0 -> {
				if (player.active && player.controls != null && player.media != null) {
					// Codes: 1 toggles play, 2 and 3 seek by media.seekStep, 4 stops with "next" when
					// there is a next item. A missing extra reads as 0 and does nothing.
					int control = intent.getIntExtra("control", 0);
					if (control == 1) {
						VideoPlayerView.applyPlaying(player, !player.playing);
					} else if (control == 2) {
						player.seekRelative(-player.media.seekStep);
					} else if (control == 3) {
						player.seekRelative(player.media.seekStep);
					} else if (control == 4 && player.media.hasNext) {
						player.stopWithReason("next", null);
					}
				}
			}
			default -> {
				if (player.active && player.playing) {
					VideoPlayerView.applyPlaying(player, false);
				}
			}
		}
	}
}
