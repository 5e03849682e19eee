// Stand-in for libVLC's MediaPlayer: the real one is native code that can't run on the JVM.
// It decodes nothing. It keeps what the app's calls give it (media, time, rate, chosen tracks,
// added subtitle slaves, attached views, listener), answers from that, and reports to the
// listener, on the main thread as libVLC does, the events those calls cause. Other events
// (EndReached, LengthChanged, EncounteredError, Vout...) can be handed to the listener directly.
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;
import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer implements IVLCVout {
    public enum ScaleType { SURFACE_BEST_FIT, SURFACE_FILL }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        public TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static class Event {
        public static final int Opening = 0x102, Buffering = 0x103, Playing = 0x104, Paused = 0x105,
                Stopped = 0x106, EndReached = 0x109, EncounteredError = 0x10a, TimeChanged = 0x10b,
                LengthChanged = 0x111, Vout = 0x112, ESAdded = 0x114;

        public final int type;
        public final long arg1, arg2;
        public final float argf;

        public Event(int type, long arg1, long arg2, float argf) {
            this.type = type;
            this.arg1 = arg1;
            this.arg2 = arg2;
            this.argf = argf;
        }

        public float getBuffering() { return argf; }

        public long getTimeChanged() { return arg1; }

        public long getLengthChanged() { return arg1; }

        public int getVoutCount() { return (int) arg1; }

        public int getEsChangedType() { return (int) arg1; }

        public int getEsChangedID() { return (int) arg2; }
    }

    public final LibVLC libVlc;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final List<IVLCVout.Callback> voutCallbacks = new ArrayList<>();
    /** Embedded tracks of the stream; libVLC lists a "Disable" entry (id -1) before them. */
    public final List<TrackDescription> audioTracks = new ArrayList<>(), spuTracks = new ArrayList<>();
    public final List<Uri> slaves = new ArrayList<>();
    public EventListener listener;
    public Media media;
    public VLCVideoLayout videoLayout;
    public ScaleType scaleType = ScaleType.SURFACE_BEST_FIT;
    public IMedia.VideoTrack videoTrack;
    public boolean playing, released, videoTrackEnabled = true;
    public long time, length = -1;
    public float rate = 1f;
    public int audioTrack = -1, spuTrack = -1, surfaceUpdates;

    public MediaPlayer(LibVLC libVlc) {
        this.libVlc = libVlc;
    }

    /** Delivers an event on the main thread to the listener set at that time. */
    public void post(int type, long arg1, long arg2, float argf) {
        Event event = new Event(type, arg1, arg2, argf);
        mainHandler.post(() -> {
            EventListener current = listener;
            if (current != null && !released) current.onEvent(event);
        });
    }

    public void setEventListener(EventListener listener) { this.listener = listener; }

    public IVLCVout getVLCVout() { return this; }

    @Override
    public void addCallback(IVLCVout.Callback callback) { voutCallbacks.add(callback); }

    @Override
    public void removeCallback(IVLCVout.Callback callback) { voutCallbacks.remove(callback); }

    @Override
    public boolean areViewsAttached() { return videoLayout != null; }

    public void attachViews(VLCVideoLayout layout, Object displayManager, boolean subtitles, boolean textureView) {
        videoLayout = layout;
        for (IVLCVout.Callback callback : new ArrayList<>(voutCallbacks)) callback.onSurfacesCreated(this);
    }

    public void detachViews() {
        if (videoLayout == null) return;
        videoLayout = null;
        for (IVLCVout.Callback callback : new ArrayList<>(voutCallbacks)) callback.onSurfacesDestroyed(this);
    }

    public void setVideoScale(ScaleType type) { scaleType = type; }

    public void setVideoTrackEnabled(boolean enabled) { videoTrackEnabled = enabled; }

    /**
     * This only counts calls, while libVLC resizes its video output to fit the attached views.
     */
    public void updateVideoSurfaces() { surfaceUpdates++; }

    public void setMedia(Media media) { this.media = media; }

    /**
     * Opening and Playing are queued at once with no Buffering in between, whereas libVLC sends
     * its events as the native player actually opens and starts the stream.
     */
    public void play() {
        if (media == null || released) return;
        playing = true;
        post(Event.Opening, 0, 0, 0f);
        post(Event.Playing, 0, 0, 0f);
    }

    public void pause() {
        if (!playing) return;
        playing = false;
        post(Event.Paused, 0, 0, 0f);
    }

    public void stop() {
        playing = false;
        post(Event.Stopped, 0, 0, 0f);
    }

    public void release() {
        playing = false;
        released = true;
    }

    public boolean isPlaying() { return playing; }

    public long getLength() { return length; }

    public void setTime(long time) {
        this.time = time;
        post(Event.TimeChanged, time, 0, 0f);
    }

    public void setRate(float rate) { this.rate = rate; }

    public TrackDescription[] getAudioTracks() { return withDisable(audioTracks); }

    public int getAudioTrack() { return audioTrack; }

    /**
     * Any id is stored and reported as success, even one not in audioTracks, whereas libVLC
     * returns false when it cannot select the track.
     */
    public boolean setAudioTrack(int id) {
        audioTrack = id;
        return true;
    }

    public TrackDescription[] getSpuTracks() { return withDisable(spuTracks); }

    public int getSpuTrack() { return spuTrack; }

    /**
     * Like setAudioTrack, this accepts any id, even one not in spuTracks, where libVLC returns
     * false when selection fails.
     */
    public boolean setSpuTrack(int id) {
        spuTrack = id;
        return true;
    }

    /** Adds a subtitle file as a new text track, then reports it as ESAdded of type 2 (text). */
    public boolean addSlave(int type, Uri uri, boolean select) {
        if (media == null || released) return false;
        int id = 0;
        for (TrackDescription track : spuTracks) id = Math.max(id, track.id + 1);
        slaves.add(uri);
        spuTracks.add(new TrackDescription(id, uri.getLastPathSegment()));
        if (select) spuTrack = id;
        post(Event.ESAdded, 2, id, 0f);
        return true;
    }

    public IMedia.VideoTrack getCurrentVideoTrack() { return videoTrack; }

    private static TrackDescription[] withDisable(List<TrackDescription> tracks) {
        if (tracks.isEmpty()) return null;
        List<TrackDescription> all = new ArrayList<>();
        all.add(new TrackDescription(-1, "Disable"));
        all.addAll(tracks);
        return all.toArray(new TrackDescription[0]);
    }
}
