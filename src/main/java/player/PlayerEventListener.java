/*
 * Serves two roles chosen by kind. Media player events always go to VideoPlayerView.handleEvent. A
 * track pick either applies a playback speed (kind 1) or runs the Runnable at the picked index
 * from the list held as target.
 */
package player;

import java.util.ArrayList;

import org.videolan.libvlc.MediaPlayer;

public final class PlayerEventListener
        implements MediaPlayer.EventListener, TrackListener {
    public final int kind;
    public final Object target;

    public PlayerEventListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onTrackSelected(int index) {
        switch (kind) {
            case 1: {
                VideoPlayerView player = (VideoPlayerView) target;
                // The index selects from PLAYBACK_SPEEDS. The rate is stored on the view even when
                // no media player exists yet, and the label and playback state are then updated to
                // match.
                player.playbackRate = VideoPlayerView.PLAYBACK_SPEEDS[index];
                if (player.mediaPlayer != null) player.mediaPlayer.setRate(player.playbackRate);
                player.controls.speedButton.setText(PlayerControls.formatSpeed(player.playbackRate));
                player.updatePlaybackState();
                break;
            }
            default:
                ((ArrayList<Runnable>) target).get(index).run();
                break;
        }
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        VideoPlayerView.handleEvent((VideoPlayerView) target, event);
    }
}
