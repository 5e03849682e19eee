/*
 * Forwards a choice from a dialog list to a TrackListener, passing the chosen position only while
 * the same item is still active with controls present.
 */
package player;

import android.content.DialogInterface;

public final class TrackChoiceClickListener implements DialogInterface.OnClickListener {
	public final VideoPlayerView player;
	public final MediaItem item;
	public final TrackListener listener;

	public TrackChoiceClickListener(VideoPlayerView player, MediaItem item, TrackListener listener) {
		this.player = player;
		this.item = item;
		this.listener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The dialog closes even when the choice is then dropped as stale.
		dialog.dismiss();
		if (player.active && player.controls != null && player.media == item) {
			listener.onTrackSelected(which);
		}
	}
}
