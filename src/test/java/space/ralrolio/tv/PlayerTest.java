package space.ralrolio.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static space.ralrolio.tv.AppTestSupport.bridge;
import static space.ralrolio.tv.AppTestSupport.idle;
import static space.ralrolio.tv.AppTestSupport.setFeature;
import static space.ralrolio.tv.AppTestSupport.start;
import static space.ralrolio.tv.AppTestSupport.web;

import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;

import player.ExternalSubtitle;
import player.PlaybackStatus;
import player.PlayerControls;
import player.SubtitleText;
import player.VideoPlayerView;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private static final String VOD = "{\"sessionId\":\"s1\",\"url\":\"https://cdn.example/film.m3u8\",\"title\":\"Film\"}";
    private static final String LIVE = "{\"sessionId\":\"live1\",\"url\":\"https://cdn.example/live.m3u8\",\"live\":true}";

    @Before
    public void forgetEarlierSessions() {
        PlaybackStatus.instance.queue.clear();
        PlaybackStatus.instance.sessionId = null;
        PlaybackStatus.instance.ready = PlaybackStatus.instance.dirty = false;
    }

    private static MediaPlayer vlc(MainActivity activity) {
        return activity.player.mediaPlayer;
    }

    private static void event(MainActivity activity, int type, long arg1, long arg2) {
        vlc(activity).listener.onEvent(new MediaPlayer.Event(type, arg1, arg2, 0f));
    }

    private static JSONObject state(MainActivity activity, String sessionId) throws Exception {
        return new JSONObject(bridge(activity).playerState(sessionId));
    }

    /** Starts an item and lets the stand-in's Opening and Playing arrive, with a 10 minute length. */
    private static MainActivity playing(String json) {
        MainActivity activity = start();
        assertEquals("{\"ok\":true}", bridge(activity).playNative(json));
        idle();
        if (!activity.player.media.live) event(activity, MediaPlayer.Event.LengthChanged, 600_000, 0);
        return activity;
    }

    /** The bottom action row: live badge, spacer, audio, subtitles, speed, fit/fill, next. */
    private static View actionButton(PlayerControls controls, int index) {
        return ((android.view.ViewGroup) controls.speedButton.getParent()).getChildAt(index);
    }

    private static AlertDialog chooser() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String[] items(AlertDialog dialog) {
        CharSequence[] items = shadowOf(dialog).getItems();
        String[] labels = new String[items.length];
        for (int i = 0; i < items.length; i++) labels[i] = items[i].toString();
        return labels;
    }

    private static void touch(View view, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void playNativeOpensThePlayerWithTheItem() throws Exception {
        MainActivity activity = start();
        String result = bridge(activity).playNative("{\"sessionId\":\"s1\",\"url\":\"https://cdn.example/film.m3u8\","
                + "\"title\":\"Film\",\"subtitle\":\"Episode 1\",\"contentId\":\"c9\",\"startAt\":95.4,\"hasNext\":true,"
                + "\"prefs\":{\"bufferMs\":2500,\"subtitleLanguage\":\"fr\",\"audioLanguage\":\"de\",\"subtitleScale\":1.25},"
                + "\"headers\":{\"userAgent\":\"UA/1\",\"referrer\":\"https://streamportal.example/\"}}");
        assertEquals("{\"ok\":true}", result);
        VideoPlayerView player = activity.player;
        PlayerControls controls = player.controls;
        assertTrue(player.active);
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals("Film", controls.titleView.getText().toString());
        assertEquals("Episode 1", controls.subtitleView.getText().toString());
        assertEquals(View.VISIBLE, controls.nextButton.getVisibility());
        assertEquals(View.GONE, controls.liveBadge.getVisibility());
        assertEquals(View.GONE, controls.pipButton.getVisibility());
        assertEquals(View.VISIBLE, controls.progressRow.getVisibility());
        assertEquals("loading", state(activity, null).getString("phase"));
        assertEquals("c9", state(activity, null).getString("contentId"));

        MediaPlayer vlc = vlc(activity);
        assertEquals("https://cdn.example/film.m3u8", vlc.media.uri.toString());
        assertEquals(Arrays.asList(":network-caching=2500", ":http-user-agent=UA/1",
                ":http-referrer=https://streamportal.example/", ":start-time=95.400"), vlc.media.options);
        assertEquals(Arrays.asList("--network-caching=2500", "--http-reconnect", "--audio-time-stretch",
                "--freetype-rel-fontsize=13", "--subsdec-encoding=UTF-8", "--audio-language=de", "--sub-language=fr"),
                vlc.libVlc.options);
        assertTrue(vlc.areViewsAttached());

        idle();
        JSONObject state = state(activity, null);
        assertEquals("playing", state.getString("phase"));
        assertEquals("s1", state.getString("sessionId"));
        assertEquals(95.4, state.getDouble("position"), 0.001);
    }

    @Test
    public void itemValuesAreClampedAndBadSessionsRefused() {
        MainActivity activity = start();
        StringBuilder subtitles = new StringBuilder("[{\"url\":\"http://subs.example/plain.srt\"}");
        for (int i = 0; i < 70; i++) subtitles.append(",{\"url\":\"https://subs.example/").append(i).append(".srt\"}");
        bridge(activity).playNative("{\"sessionId\":\"s\",\"url\":\"HTTPS://cdn.example/a\",\"live\":false,\"subtitles\":"
                + subtitles + "],\"prefs\":{\"speed\":5,\"seekStep\":1,\"bufferMs\":100000,\"subtitleScale\":0.1}}");
        player.MediaItem item = activity.player.media;
        assertEquals(2f, item.speed, 0f);
        assertEquals(5, item.seekStep);
        assertEquals(10000, item.bufferMs);
        assertEquals(0.5, item.subtitleScale, 0);
        assertEquals(60, item.subtitles.size());
        assertEquals("und", ((ExternalSubtitle) item.subtitles.get(0)).language);
        assertEquals("Streamly", item.title);
        assertTrue(vlc(activity).libVlc.options.contains("--freetype-rel-fontsize=32"));

        String refused = "{\"ok\":false,\"error\":\"That stream can't be played in the app's player.\"}";
        assertEquals(refused, bridge(activity).playNative("{\"url\":\"https://cdn.example/a\"}"));
        assertEquals(refused, bridge(activity).playNative("{\"sessionId\":\"s\",\"url\":\"javascript:alert(1)\"}"));
        assertEquals(refused, bridge(activity).playNative("{not json"));
    }

    @Test
    public void anItemArrivingInTheBackgroundOpensOnResume() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        controller.pause();
        bridge(activity).playNative(VOD);
        assertFalse(activity.player.active);
        assertNotNull(activity.pendingNavigation);
        controller.resume();
        assertTrue(activity.player.active);
        assertEquals("Film", activity.player.controls.titleView.getText().toString());
        assertTrue(web(activity).getLastEvaluatedJavascript().contains("ralrolio:player"));
    }

    @Test
    public void controlsActOnThePlayer() throws Exception {
        MainActivity activity = playing(VOD);
        PlayerControls controls = activity.player.controls;

        controls.playPauseButton.performClick();
        idle();
        assertFalse(vlc(activity).isPlaying());
        assertEquals("paused", state(activity, null).getString("phase"));
        controls.playPauseButton.performClick();
        idle();
        assertTrue(vlc(activity).isPlaying());
        assertEquals("playing", state(activity, null).getString("phase"));

        controls.forwardButton.performClick();
        assertEquals(10_000, vlc(activity).time);
        controls.backButton.performClick();
        assertEquals(0, vlc(activity).time);
        event(activity, MediaPlayer.Event.TimeChanged, 120_000, 0);
        assertEquals(120.0, state(activity, null).getDouble("position"), 0);

        controls.speedButton.performClick();
        AlertDialog speeds = chooser();
        assertEquals(Arrays.asList("0.5×", "0.75×", "Normal", "1.25×", "1.5×", "2×"), Arrays.asList(items(speeds)));
        shadowOf(speeds).clickOnItem(4);
        assertEquals(1.5f, vlc(activity).rate, 0f);
        assertEquals("1.5×", controls.speedButton.getText().toString());

        actionButton(controls, 5).performClick();
        assertEquals(MediaPlayer.ScaleType.SURFACE_FILL, vlc(activity).scaleType);
        assertEquals("Fill", controls.messageView.getText().toString());

        controls.nextButton.performClick();
        assertFalse(activity.player.active);
        assertEquals("next", state(activity, null).getString("closedBy"));
    }

    @Test
    public void keysPlaySeekAndAreSwallowedWhileLocked() throws Exception {
        MainActivity activity = playing(VOD);
        VideoPlayerView player = activity.player;
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 1));
        assertFalse(player.playing);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        assertTrue(player.playing);
        player.controls.setControlsVisible(false);
        player.requestFocus();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(10_000, vlc(activity).time);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
        assertEquals(40_000, vlc(activity).time);

        player.controls.setLocked(true);
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
        assertEquals(40_000, vlc(activity).time);
        assertFalse(player.controls.controlsVisible);
        player.controls.lockButton.performClick();
        assertFalse(player.controls.locked);
        assertTrue(player.controls.controlsVisible);

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
        assertFalse(player.active);
    }

    @Test
    public void seekBarSeeksOnceAtTheEndOfADragAndDpadCommitsLater() {
        MainActivity activity = playing(VOD);
        PlayerControls controls = activity.player.controls;
        SeekBar bar = controls.seekBar;
        assertEquals(600, bar.getMax());
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(200);
        listener.onProgressChanged(bar, 200, true);
        assertEquals(0, vlc(activity).time);
        assertEquals("3:20", controls.positionView.getText().toString());
        listener.onStopTrackingTouch(bar);
        assertEquals(200_000, vlc(activity).time);

        KeyEvent right = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        bar.dispatchKeyEvent(right);
        bar.dispatchKeyEvent(KeyEvent.changeTimeRepeat(right, SystemClock.uptimeMillis(), 10));
        assertEquals(240, bar.getProgress());
        assertEquals(200_000, vlc(activity).time);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(240_000, vlc(activity).time);

        bar.dispatchKeyEvent(KeyEvent.changeTimeRepeat(right, SystemClock.uptimeMillis(), 30));
        bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(300_000, vlc(activity).time);
    }

    @Test
    public void touchGesturesToggleSeekAndDrag() {
        // Windows start outside touch mode here; the lock button hides by itself only in it.
        new android.app.Instrumentation().setInTouchMode(true);
        MainActivity activity = playing(VOD);
        VideoPlayerView player = activity.player;
        player.layout(0, 0, 900, 600);
        long t = SystemClock.uptimeMillis();
        touch(player, t, MotionEvent.ACTION_DOWN, 450, 300);
        touch(player, t + 50, MotionEvent.ACTION_UP, 450, 300);
        touch(player, t + 150, MotionEvent.ACTION_DOWN, 450, 300);
        touch(player, t + 200, MotionEvent.ACTION_UP, 450, 300);
        assertFalse(player.playing);

        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        t = SystemClock.uptimeMillis();
        touch(player, t, MotionEvent.ACTION_DOWN, 800, 300);
        touch(player, t + 50, MotionEvent.ACTION_UP, 800, 300);
        touch(player, t + 150, MotionEvent.ACTION_DOWN, 800, 300);
        touch(player, t + 200, MotionEvent.ACTION_UP, 800, 300);
        assertEquals(10_000, vlc(activity).time);

        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        t = SystemClock.uptimeMillis();
        touch(player, t, MotionEvent.ACTION_DOWN, 100, 300);
        touch(player, t + 20, MotionEvent.ACTION_MOVE, 300, 300);
        touch(player, t + 40, MotionEvent.ACTION_MOVE, 550, 300);
        assertEquals(10_000, vlc(activity).time);
        touch(player, t + 60, MotionEvent.ACTION_UP, 550, 300);
        assertEquals(70_000, vlc(activity).time);

        assertTrue(player.isInTouchMode());
        player.controls.setLocked(true);
        assertEquals(View.VISIBLE, player.controls.lockButton.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(View.GONE, player.controls.lockButton.getVisibility());
    }

    /** Two fingers on a horizontal line through the player's centre, each span the distance between them. */
    private static void pinch(View view, long time, float... spans) {
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        float last = spans[spans.length - 1];
        fingers(view, time, time, MotionEvent.ACTION_DOWN, 1, spans[0]);
        fingers(view, time, time + 20, MotionEvent.ACTION_POINTER_DOWN | second, 2, spans[0]);
        for (int i = 0; i < spans.length; i++) fingers(view, time, time + 40 + 20 * i, MotionEvent.ACTION_MOVE, 2, spans[i]);
        fingers(view, time, time + 200, MotionEvent.ACTION_POINTER_UP | second, 2, last);
        fingers(view, time, time + 220, MotionEvent.ACTION_UP, 1, last);
    }

    private static void fingers(View view, long downTime, long time, int action, int count, float span) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = 450 - span / 2;
        coords[1].x = 450 + span / 2;
        coords[0].y = coords[1].y = 300;
        MotionEvent event = MotionEvent.obtain(downTime, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void pinchFillsOnlyPastItsThresholds() {
        MainActivity activity = playing(VOD);
        VideoPlayerView player = activity.player;
        player.layout(0, 0, 900, 600);
        long t = SystemClock.uptimeMillis();
        pinch(player, t, 300, 340, 370);
        assertFalse(player.fillScreen);
        pinch(player, t + 1000, 300, 340, 420);
        assertTrue(player.fillScreen);
        assertEquals(MediaPlayer.ScaleType.SURFACE_FILL, vlc(activity).scaleType);
        pinch(player, t + 2000, 420, 380, 300);
        assertFalse(player.fillScreen);
        assertEquals(MediaPlayer.ScaleType.SURFACE_BEST_FIT, vlc(activity).scaleType);
    }

    @Test
    public void mediaSessionPipActionsNoisyAudioAndFocus() throws Exception {
        setFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
        MainActivity activity = playing(VOD.replace("}", ",\"hasNext\":true}"));
        VideoPlayerView player = activity.player;
        Object handler = ReflectionHelpers.getField(player.mediaSession, "mCallback");
        android.media.session.MediaSession.Callback session = ReflectionHelpers.getField(handler, "mCallback");
        session.onPause();
        assertFalse(player.playing);
        session.onPlay();
        session.onSeekTo(30_000);
        assertTrue(player.playing);
        assertEquals(30_000, vlc(activity).time);

        String action = activity.getPackageName() + ".PLAYER_PIP_CONTROL";
        activity.sendBroadcast(new Intent(action).setPackage(activity.getPackageName()).putExtra("control", 3));
        idle();
        assertEquals(40_000, vlc(activity).time);
        activity.sendBroadcast(new Intent(action).setPackage(activity.getPackageName()).putExtra("control", 1));
        idle();
        assertFalse(player.playing);
        player.resumeIfPaused();

        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertFalse(player.playing);
        player.resumeIfPaused();

        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(activity.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle();
        assertFalse(player.playing);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle();
        assertTrue(player.playing);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle();
        assertFalse(player.playing);

        activity.sendBroadcast(new Intent(action).setPackage(activity.getPackageName()).putExtra("control", 4));
        idle();
        assertEquals("next", state(activity, null).getString("closedBy"));
    }

    @Test
    public void liveStreamsDoNotSeekAndRestartAfterPause() throws Exception {
        MainActivity activity = playing(LIVE);
        VideoPlayerView player = activity.player;
        assertEquals(View.VISIBLE, player.controls.liveBadge.getVisibility());
        assertEquals(View.GONE, player.controls.progressRow.getVisibility());
        event(activity, MediaPlayer.Event.LengthChanged, 600_000, 0);
        player.seekRelative(10);
        assertEquals(0, vlc(activity).time);

        MediaPlayer first = vlc(activity);
        player.togglePlay();
        assertNull(vlc(activity));
        waitFor(() -> first.released);
        assertEquals("paused", state(activity, null).getString("phase"));
        player.togglePlay();
        assertNotSame(first, vlc(activity));
        assertFalse(vlc(activity).media.options.stream().anyMatch(o -> o.startsWith(":start-time")));
    }

    @Test
    public void audioAndEmbeddedSubtitleChoosers() {
        MainActivity activity = playing(VOD);
        PlayerControls controls = activity.player.controls;
        View audioButton = actionButton(controls, 2);
        View subtitleButton = actionButton(controls, 3);

        audioButton.performClick();
        assertEquals("This stream has one audio track.", ShadowToast.getTextOfLatestToast());
        vlc(activity).audioTracks.add(new MediaPlayer.TrackDescription(1, "English"));
        vlc(activity).audioTracks.add(new MediaPlayer.TrackDescription(2, " "));
        audioButton.performClick();
        AlertDialog audio = chooser();
        assertEquals(Arrays.asList("Off", "English", "Track 3"), Arrays.asList(items(audio)));
        shadowOf(audio).clickOnItem(2);
        assertEquals(2, vlc(activity).audioTrack);
        assertEquals(2, activity.player.audioTrackId);

        vlc(activity).spuTracks.add(new MediaPlayer.TrackDescription(5, "CC"));
        subtitleButton.performClick();
        AlertDialog subtitles = chooser();
        assertEquals(Arrays.asList("Off", "CC"), Arrays.asList(items(subtitles)));
        shadowOf(subtitles).clickOnItem(1);
        assertEquals(5, vlc(activity).spuTrack);
        subtitleButton.performClick();
        shadowOf(chooser()).clickOnItem(0);
        assertEquals(-1, vlc(activity).spuTrack);
        assertEquals(-1, activity.player.subtitleTrackId);
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void sideLoadedSubtitlesAreFetchedDecodedAndListed() throws Exception {
        byte[] russian = "1\n00:00:01,000 --> 00:00:02,000\nПривет\n".getBytes(Charset.forName("windows-1251"));
        try (TestHttpsServer server = new TestHttpsServer()) {
            server.answer("/ru", 302, "/files/ru.srt", null).answer("/files/ru.srt", 200, null, russian)
                    .answer("/de.srt", 200, null, "WEBVTT\n\n00:01.000 --> 00:02.000\nHallo\n".getBytes(StandardCharsets.UTF_8));
            MainActivity activity = playing("{\"sessionId\":\"s1\",\"url\":\"https://cdn.example/f.m3u8\",\"prefs\":{\"subtitleLanguage\":\"rus\"},"
                    + "\"subtitles\":[{\"url\":\"" + server.url("/de.srt") + "\",\"lang\":\"de\",\"label\":\"Deutsch\"},"
                    + "{\"url\":\"" + server.url("/ru") + "\",\"lang\":\"ru-RU\",\"label\":\"Русский\"}]}");
            VideoPlayerView player = activity.player;
            waitFor(() -> player.esTrackMap.size() == 1);
            File added = new File(vlc(activity).slaves.get(0).getPath());
            assertEquals(new File(activity.getCacheDir(), "subtitles"), added.getParentFile());
            assertTrue(added.getName().endsWith(".srt"));
            assertTrue(new String(java.nio.file.Files.readAllBytes(added.toPath()), StandardCharsets.UTF_8).contains("Привет"));
            int ruTrack = vlc(activity).spuTrack;
            assertEquals("Русский", ((ExternalSubtitle) player.esTrackMap.get(ruTrack)).title);

            View subtitleButton = actionButton(player.controls, 3);
            subtitleButton.performClick();
            assertEquals(Arrays.asList("Off", "Русский", "Deutsch"), Arrays.asList(items(chooser())));
            shadowOf(chooser()).clickOnItem(2);
            waitFor(() -> player.esTrackMap.size() == 2);
            assertTrue(vlc(activity).slaves.get(1).getPath().endsWith(".vtt"));
            subtitleButton.performClick();
            assertEquals(Arrays.asList("Off", "Русский", "Deutsch"), Arrays.asList(items(chooser())));
            shadowOf(chooser()).clickOnItem(1);
            assertEquals(ruTrack, vlc(activity).spuTrack);
            assertSame(player.esTrackMap.get(ruTrack), player.selectedSubtitle);
        }
    }

    @Test
    public void subtitleFailuresShowTheToast() throws Exception {
        try (TestHttpsServer server = new TestHttpsServer()) {
            server.answer("/notes.txt", 200, null, "just text".getBytes(StandardCharsets.UTF_8))
                    .answer("/plain", 302, "http://127.0.0.1:1/x.srt", null);
            String[] urls = {server.url("/notes.txt"), server.url("/plain"), server.url("/missing.srt")};
            for (String url : urls) {
                MainActivity activity = playing("{\"sessionId\":\"s1\",\"url\":\"https://cdn.example/f.m3u8\",\"prefs\":{\"subtitleLanguage\":\"en\"},"
                        + "\"subtitles\":[{\"url\":\"" + url + "\",\"lang\":\"en\"}]}");
                waitFor(() -> "Those subtitles couldn't be loaded.".equals(ShadowToast.getTextOfLatestToast()));
                assertNull(activity.player.selectedSubtitle);
                assertTrue(vlc(activity).slaves.isEmpty());
                ShadowToast.reset();
            }
        }
    }

    @Test
    public void subtitleTextRules() throws Exception {
        assertEquals("en", SubtitleText.languageKey("en-US"));
        assertEquals("en", SubtitleText.languageKey("eng"));
        assertEquals("en", SubtitleText.languageKey(" EN "));
        assertEquals("fr", SubtitleText.languageKey("fre"));
        assertEquals("", SubtitleText.languageKey(null));
        assertEquals("und", SubtitleText.languageKey("und"));

        String text = "Ünïcödé";
        assertEquals(text, SubtitleText.decode(text.getBytes(StandardCharsets.UTF_8), null));
        byte[] bom = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'h', 'i'};
        assertEquals("hi", SubtitleText.decode(bom, "en"));
        byte[] utf16 = ("\uFEFF" + text).getBytes(StandardCharsets.UTF_16LE);
        assertEquals(text, SubtitleText.decode(utf16, null));
        assertEquals(text, SubtitleText.decode(("\uFEFF" + text).getBytes(StandardCharsets.UTF_16BE), null));
        assertEquals("Zoë", SubtitleText.decode("Zoë".getBytes(Charset.forName("windows-1252")), null));

        File dir = java.nio.file.Files.createTempDirectory("subs").toFile();
        File old = new File(dir, "subtitle-1.srt"), fresh = new File(dir, "subtitle-2.srt"), other = new File(dir, "keep.txt");
        for (File f : new File[] {old, fresh, other}) assertTrue(f.createNewFile());
        long twoDaysAgo = System.currentTimeMillis() - Duration.ofDays(2).toMillis();
        old.setLastModified(twoDaysAgo);
        other.setLastModified(twoDaysAgo);
        SubtitleText.deleteOldFiles(dir);
        assertFalse(old.exists());
        assertTrue(fresh.exists());
        assertTrue(other.exists());
    }

    @Test
    public void errorsRetryFromThePositionTwiceThenClose() throws Exception {
        MainActivity activity = playing(VOD);
        event(activity, MediaPlayer.Event.TimeChanged, 120_000, 0);
        event(activity, MediaPlayer.Event.EncounteredError, 0, 0);
        assertTrue(vlc(activity).media.options.contains(":start-time=120.000"));
        idle();
        event(activity, MediaPlayer.Event.EndReached, 0, 0);
        assertEquals(2, activity.player.retryCount);
        idle();
        event(activity, MediaPlayer.Event.EncounteredError, 0, 0);
        assertFalse(activity.player.active);
        JSONObject state = state(activity, null);
        assertEquals("closed", state.getString("phase"));
        assertEquals("error", state.getString("closedBy"));
        assertEquals("The stream stopped and couldn't be resumed.", state.getString("error"));
    }

    @Test
    public void theRetryBudgetComesBackAfterTenSecondsOfProgress() {
        MainActivity activity = playing(VOD);
        event(activity, MediaPlayer.Event.TimeChanged, 60_000, 0);
        event(activity, MediaPlayer.Event.EncounteredError, 0, 0);
        idle();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        event(activity, MediaPlayer.Event.TimeChanged, 60_000, 0);
        assertEquals(1, activity.player.retryCount);
        event(activity, MediaPlayer.Event.TimeChanged, 61_000, 0);
        assertEquals(0, activity.player.retryCount);
    }

    @Test
    public void anEndNearTheEndClosesAsEnded() throws Exception {
        MainActivity activity = playing(VOD);
        event(activity, MediaPlayer.Event.TimeChanged, 586_000, 0);
        event(activity, MediaPlayer.Event.EndReached, 0, 0);
        JSONObject state = state(activity, null);
        assertEquals("ended", state.getString("closedBy"));
        assertEquals(600.0, state.getDouble("position"), 0);

        MainActivity early = playing(VOD);
        event(early, MediaPlayer.Event.TimeChanged, 584_000, 0);
        event(early, MediaPlayer.Event.EndReached, 0, 0);
        assertTrue(early.player.active);
        assertEquals(1, early.player.retryCount);
    }

    @Test
    public void liveStreamsRestartOnEndAndStopAtTheThirdEndInFiveMinutes() throws Exception {
        MainActivity activity = playing(LIVE);
        MediaPlayer first = vlc(activity);
        event(activity, MediaPlayer.Event.EndReached, 0, 0);
        assertNotSame(first, vlc(activity));
        idle();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        event(activity, MediaPlayer.Event.EndReached, 0, 0);
        event(activity, MediaPlayer.Event.EndReached, 0, 0);
        assertTrue(activity.player.active);
        event(activity, MediaPlayer.Event.EndReached, 0, 0);
        assertFalse(activity.player.active);
        assertEquals("The stream ended.", state(activity, null).getString("error"));
    }

    @Test
    public void playerStateFollowsThePlayerUntilThePageAcknowledgesIt() throws Exception {
        MainActivity activity = playing(VOD);
        event(activity, MediaPlayer.Event.Buffering, 0, 0);
        vlc(activity).listener.onEvent(new MediaPlayer.Event(MediaPlayer.Event.Buffering, 0, 0, 40f));
        assertEquals("buffering", state(activity, null).getString("phase"));
        event(activity, MediaPlayer.Event.TimeChanged, 30_500, 0);
        assertEquals(30.5, state(activity, null).getDouble("position"), 0);

        bridge(activity).closePlayer();
        JSONObject closed = state(activity, "other");
        assertEquals("closed", closed.getString("phase"));
        assertEquals("user", closed.getString("closedBy"));
        assertTrue(closed.isNull("error"));
        assertEquals("closed", state(activity, null).getString("phase"));
        assertEquals("closed", state(activity, "s1").getString("phase"));
        assertEquals("idle", state(activity, null).getString("phase"));
    }

    @Test
    public void closedSessionsQueueUpToFiveAndThePageIsTold() throws Exception {
        MainActivity activity = start();
        for (int i = 1; i <= 7; i++) {
            bridge(activity).playNative("{\"sessionId\":\"s" + i + "\",\"url\":\"https://cdn.example/" + i + "\"}");
            idle();
            activity.player.stopWithReason("user", null);
        }
        bridge(activity).playNative("{\"sessionId\":\"s8\",\"url\":\"https://cdn.example/8\"}");
        assertEquals(5, PlaybackStatus.instance.queue.size());
        assertEquals("s3", state(activity, null).getString("sessionId"));
        activity.webView.evaluateJavascript("marker", null);
        state(activity, "s3");
        assertEquals("s4", state(activity, null).getString("sessionId"));
        assertTrue(web(activity).getLastEvaluatedJavascript().contains("ralrolio:player"));
        assertEquals("s4", state(activity, "s8").getString("sessionId"));
    }

    @Test
    public void pauseStopAndStartFollowTheActivity() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        bridge(activity).playNative(VOD.replace("}", ",\"hasNext\":true}"));
        idle();
        MediaPlayer vlc = vlc(activity);
        event(activity, MediaPlayer.Event.LengthChanged, 1_200_000, 0);
        event(activity, MediaPlayer.Event.TimeChanged, 640_000, 0);
        controller.pause();
        assertFalse(activity.player.playing);
        controller.stop();
        assertFalse(vlc.areViewsAttached());
        assertFalse(activity.player.surfacesCreated);
        controller.start();
        assertTrue(vlc.areViewsAttached());
        assertTrue(vlc.videoTrackEnabled);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(640_000, vlc.time);
        controller.resume();
        assertEquals("paused", state(activity, null).getString("phase"));
    }

    @Test
    public void theWebViewStateIsSavedAndRestored() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        web(controller.get()).pushEntryToHistory("https://streamportal.example/show/5");
        android.os.Bundle saved = new android.os.Bundle();
        controller.saveInstanceState(saved);
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        assertEquals("https://streamportal.example/show/5", restored.webView.getUrl());
    }

    @Test
    public void pictureInPictureHidesControlsAndKeepsPlaying() throws Exception {
        setFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        bridge(activity).playNative(VOD);
        idle();
        VideoPlayerView player = activity.player;
        android.view.WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.screenBrightness = 0.3f;
        activity.getWindow().setAttributes(lp);

        player.controls.pipButton.performClick();
        assertTrue(activity.isInPictureInPictureMode());
        activity.onPictureInPictureModeChanged(true, new Configuration());
        controller.pause();
        assertTrue(player.playing);
        assertEquals(View.GONE, player.controls.getVisibility());
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0f);

        ReflectionHelpers.setField(shadowOf(activity), "isInPictureInPictureMode", false);
        activity.onPictureInPictureModeChanged(false, new Configuration());
        assertEquals(View.VISIBLE, player.controls.getVisibility());
        assertTrue(player.controls.controlsVisible);
        assertEquals(0.3f, activity.getWindow().getAttributes().screenBrightness, 0f);
        controller.stop();
        assertFalse(player.active);
        assertEquals("user", state(activity, null).getString("closedBy"));
    }

    @Test
    public void leavingPictureInPictureWhileStoppedEndsPlayback() {
        setFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        bridge(activity).playNative(VOD);
        idle();
        activity.player.enterPip();
        activity.onPictureInPictureModeChanged(true, new Configuration());
        controller.pause().stop();
        assertTrue(activity.player.active);
        ReflectionHelpers.setField(shadowOf(activity), "isInPictureInPictureMode", false);
        activity.onPictureInPictureModeChanged(false, new Configuration());
        assertFalse(activity.player.active);
    }

    @Test
    public void pipParamsCarryTheActionsThatFitAndAClampedRatio() {
        setFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
        MainActivity activity = playing(VOD.replace("}", ",\"hasNext\":true}"));
        VideoPlayerView player = activity.player;
        PictureInPictureParams params = player.buildPipParams();
        assertEquals(new android.util.Rational(16, 9), params.getAspectRatio());
        assertEquals(Arrays.asList("Back 10 seconds", "Pause", "Next episode"),
                params.getActions().stream().map(a -> a.getTitle().toString()).collect(java.util.stream.Collectors.toList()));
        assertTrue(params.isAutoEnterEnabled());

        IMedia.VideoTrack track = new IMedia.VideoTrack();
        track.width = 3840;
        track.height = 1080;
        vlc(activity).videoTrack = track;
        event(activity, MediaPlayer.Event.Vout, 1, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(3840, player.videoWidth);
        assertEquals(new android.util.Rational(238, 100), player.buildPipParams().getAspectRatio());
        track.width = 720;
        track.height = 576;
        track.sarNum = 16;
        track.sarDen = 15;
        event(activity, MediaPlayer.Event.Vout, 1, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(new android.util.Rational(768, 576), player.buildPipParams().getAspectRatio());

        player.togglePlay();
        assertEquals("Play", player.buildPipParams().getActions().get(1).getTitle().toString());
        assertFalse(player.buildPipParams().isAutoEnterEnabled());
    }
}
