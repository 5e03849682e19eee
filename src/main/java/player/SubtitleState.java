/*
 * Pairs an external subtitle with the subtitle track ids recorded before it was added as a slave.
 */
package player;

import android.util.SparseBooleanArray;

public final class SubtitleState {
	public final ExternalSubtitle source;
	public final SparseBooleanArray existingTracks = new SparseBooleanArray();

	public SubtitleState(ExternalSubtitle source) {
		this.source = source;
	}
}
