/*
 * Relays audio focus changes by posting them onto the player's handler, so
 * VideoPlayerView.handleAudioFocusChange runs on that handler's thread instead of the caller's.
 */
package player;

import android.media.AudioManager;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final VideoPlayerView player;

    public AudioFocusListener(VideoPlayerView player) {
        this.player = player;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        player.handler.post(() -> VideoPlayerView.handleAudioFocusChange(player, focusChange));
    }
}
