/*
 * Runs one deferred player action, chosen by kind, and is meant to be posted to a handler. Because
 * it runs after a delay, most kinds recheck the player's state, often including the active flag,
 * and do nothing if that state no longer fits.
 */
package player;

import org.videolan.libvlc.MediaPlayer;

public final class DelayedPlayerAction implements Runnable {
    public final int kind;
    public final VideoPlayerView player;

    public DelayedPlayerAction(VideoPlayerView player, int kind) {
        this.kind = kind;
        this.player = player;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Seeks to the saved position only for a started, paused, non-live item whose duration
            // is known and positive.
            case 0: {
                VideoPlayerView player = this.player;
                if (player.active && player.mediaPlayer != null && player.surfacesCreated
                        && player.started && !player.playing && !player.media.live
                        && player.duration > 0) {
                    player.mediaPlayer.setTime(player.position);
                }
                break;
            }
            // Suspends an item with no known duration that libVLC still reports as playing while
            // the view's own playing flag is false.
            case 1: {
                VideoPlayerView player = this.player;
                if (player.active && player.mediaPlayer != null && !player.playing
                        && player.started && player.duration <= 0
                        && player.mediaPlayer.isPlaying()) {
                    player.suspendPlayback();
                }
                break;
            }
            // Auto-hide is skipped while the seek bar is being dragged or the controls are locked,
            // and focus returns to the player view so the remote keeps a target.
            case 2: {
                VideoPlayerView player = this.player;
                if (player.active && player.controls != null && player.playing
                        && !player.controls.scrubbing && !player.controls.locked) {
                    player.controls.setControlsVisible(false);
                    player.requestFocus();
                }
                break;
            }
            // While locked, setControlsVisible(false) also hides the lock button, which is the
            // only control left on screen.
            case 3: {
                VideoPlayerView player = this.player;
                if (player.active && player.controls != null && player.controls.locked) {
                    player.controls.setControlsVisible(false);
                }
                break;
            }
            case 4:
                player.updatePictureInPicture();
                break;
            case 5: {
                VideoPlayerView player = this.player;
                if (player.active && player.mediaPlayer != null) {
                    player.mediaPlayer.updateVideoSurfaces();
                }
                break;
            }
            // Any other kind turns subtitles off by clearing the remembered track and selection
            // and passing -1 to setSpuTrack.
            default:
                player.subtitleTrackId = -1;
                player.selectedSubtitle = null;
                if (player.mediaPlayer != null) {
                    player.mediaPlayer.setSpuTrack(-1);
                }
                break;
        }
    }
}
