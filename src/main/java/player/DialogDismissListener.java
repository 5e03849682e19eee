/*
 * Handles a dialog closing: it clears the player's dialog reference and, while the same item is
 * still active with controls, brings the controls back with default focus.
 */
package player;

import android.app.AlertDialog;
import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
	public final VideoPlayerView player;
	public final AlertDialog dialog;
	public final MediaItem item;

	public DialogDismissListener(VideoPlayerView player, AlertDialog dialog, MediaItem item) {
		this.player = player;
		this.dialog = dialog;
		this.item = item;
	}

	@Override
	public void onDismiss(DialogInterface ignored) {
		// Only the dialog the player still holds is cleared, so dismissing an older, replaced
		// dialog changes nothing.
		if (player.dialog == dialog) {
			player.dialog = null;
			if (player.active && player.controls != null && player.media == item) {
				player.showControls();
				player.controls.focusDefault();
			}
		}
	}
}
