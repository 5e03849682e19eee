/*
 * Receives a chosen list position; the implementation maps it to a track.
 */
package player;

public interface TrackListener {
	void onTrackSelected(int index);
}
