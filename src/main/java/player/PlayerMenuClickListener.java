/*
 * Click handler for the player's menu buttons, where action selects picture-in-picture,
 * play/pause, the audio chooser, the subtitle chooser, stop, the speed chooser, fill toggle, or
 * skip to next for any other value. Each branch casts the host to VideoPlayerView and works
 * through its media player and showTrackChooser. The chooser branches cancel the pending auto-hide
 * so the controls stay up while a list is open. The play/pause and fill branches restart that
 * timer instead.
 */
package player;

import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.MediaPlayer;

import app.core.ActionRunnable;
import space.ralrolio.tv.MainActivity;

public final class PlayerMenuClickListener implements View.OnClickListener {

    public final int action;
    public final PlayerHost player;

    public PlayerMenuClickListener(PlayerHost player, int action) {
        this.action = action;
        this.player = player;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            case 0: {
                VideoPlayerView s = (VideoPlayerView) this.player;
                // enterPip returns false when picture-in-picture can't start, and a short toast is
                // shown instead.
                if (!s.enterPip()) {
                    Toast.makeText(s.activity, "Picture in picture isn't available. Check that Android's settings allow it for Example Player.", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case 1: {
                VideoPlayerView s = (VideoPlayerView) this.player;
                s.scheduleHideControls();
                s.togglePlay();
                return;
            }
            case 2: {
                VideoPlayerView s = (VideoPlayerView) this.player;
                // With no media player, a suspended player gets a toast asking to press play;
                // otherwise the click does nothing.
                MediaPlayer m = s.mediaPlayer;
                MainActivity a = s.activity;
                if (m != null) {
                    MediaPlayer.TrackDescription[] tracks = m.getAudioTracks();
                    if (tracks != null && tracks.length != 0) {
                        s.handler.removeCallbacks(s.hideControlsRunnable);
                        String[] labels = new String[tracks.length];
                        // currentIndex stays -1 when no track id matches the active audio track,
                        // so nothing is preselected.
                        int currentAudioTrack = s.mediaPlayer.getAudioTrack(), currentIndex = -1;
                        for (int i = 0; i < tracks.length; i++) {
                            // Track id -1 is labelled Off. Labels are filled by array position, so
                            // entry i matches tracks[i] in the AudioTrackSelector.
                            labels[i] = tracks[i].id == -1 ? "Off" : VideoPlayerView.trackLabel(i, tracks[i].name);
                            if (tracks[i].id == currentAudioTrack) currentIndex = i;
                        }
                        s.showTrackChooser("Audio", labels, currentIndex, new AudioTrackSelector(s, tracks));
                    } else {
                        Toast.makeText(a, "This stream has one audio track.", Toast.LENGTH_SHORT).show();
                    }
                } else if (s.suspended) {
                    Toast.makeText(a, "Press play first.", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case 3: { // unified subtitle picker. Embedded and side-loaded tracks listed together by name.
                VideoPlayerView s = (VideoPlayerView) this.player;
                MediaPlayer m = s.mediaPlayer;
                if (m != null) {
                    s.handler.removeCallbacks(s.hideControlsRunnable);
                    MediaPlayer.TrackDescription[] spu = m.getSpuTracks();
                    ArrayList<String> labels = new ArrayList<>();
                    ArrayList actions = new ArrayList();
                    // currentIndex defaults to 0, the Off entry, when the active spu id is not
                    // among the listed tracks.
                    int currentSpu = m.getSpuTrack(), currentIndex = 0;
                    // labels and actions grow together in the same order, one action per label,
                    // starting with Off.
                    labels.add("Off");
                    actions.add(new DelayedPlayerAction(s, 6)); // disables subtitle track
                    if (spu != null) {
                        for (int i = 0; i < spu.length; i++) {
                            int id = spu[i].id;
                            // The embedded id -1 entry is skipped because the fixed Off entry
                            // above already covers it.
                            if (id == -1) continue;
                            // A track id found in esTrackMap is labelled with that
                            // ExternalSubtitle's title. Any other track uses trackLabel with its
                            // position.
                            ExternalSubtitle ext = (ExternalSubtitle) s.esTrackMap.get(id);
                            labels.add(ext != null ? ext.title : VideoPlayerView.trackLabel(i, spu[i].name));
                            actions.add(new SpuTrackSetter(s, ext, id));
                            // labels.size() - 1 is the entry just added. With Off plus two tracks,
                            // matching the second gives index 2.
                            if (id == currentSpu) currentIndex = labels.size() - 1;
                        }
                    }
                    // Side-loaded subtitles not yet in loadedSubtitles go after the embedded ones
                    // with an ActionRunnable. They can never be the preselected entry.
                    for (ExternalSubtitle e : (List<ExternalSubtitle>) s.media.subtitles) {
                                if (s.loadedSubtitles.contains(e)) continue;
                                labels.add(e.title);
                                actions.add(new ActionRunnable(s, e, 3));
                            }
                    s.showTrackChooser("Subtitles", labels.toArray(new String[0]), currentIndex,
                            new PlayerEventListener(actions, 2));
                } else if (s.suspended) {
                    Toast.makeText(s.activity, "Press play first.", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case 4: {
                ((VideoPlayerView) this.player).stopWithReason("user", null);
                return;
            }
            case 5: {
                VideoPlayerView s = (VideoPlayerView) this.player;
                s.handler.removeCallbacks(s.hideControlsRunnable);
                // The six labels mirror PLAYBACK_SPEEDS in order. index falls back to 2 and moves
                // to any speed within 0.01 of playbackRate, e.g. a rate of 0.995 would match a
                // listed 1.0.
                String[] labels = new String[6];
                int index = 2;
                for (int i = 0; i < 6; i++) {
                    labels[i] = VideoPlayerView.PLAYBACK_SPEEDS[i] == 1f ? "Normal" : PlayerControls.formatSpeed(VideoPlayerView.PLAYBACK_SPEEDS[i]);
                    if (Math.abs(VideoPlayerView.PLAYBACK_SPEEDS[i] - s.playbackRate) < 0.01f) index = i;
                }
                s.showTrackChooser("Playback speed", labels, index, new PlayerEventListener(s, 1));
                return;
            }
            case 6: {
                VideoPlayerView s = (VideoPlayerView) this.player;
                s.scheduleHideControls();
                s.toggleFill();
                return;
            }
            // Any action outside 0 to 6 stops playback with reason next.
            default:
                ((VideoPlayerView) this.player).stopWithReason("next", null);
        }
    }
}
