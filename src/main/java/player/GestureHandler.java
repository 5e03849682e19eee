/*
 * Turns touch gestures on the player into actions: a single tap toggles the controls, and a double
 * tap seeks by the item's seekStep or toggles play depending on which third of the width was hit.
 * A drag first passes the touch slop and is then locked by direction into a seek preview, a
 * brightness change on the left half, or a volume change on the right half. That choice is kept in
 * player.touchState, which onDown resets to 0. Later scroll events for the same gesture reuse the
 * stored state and starting level.
 */
package player;

import android.media.AudioManager;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import space.ralrolio.tv.MainActivity;

public final class GestureHandler extends GestureDetector.SimpleOnGestureListener {
	public final VideoPlayerView player;
	public final int touchSlop;

	public GestureHandler(VideoPlayerView player) {
		this.player = player;
		touchSlop = ViewConfiguration.get(player.activity).getScaledTouchSlop();
	}

	@Override
	public boolean onDown(MotionEvent event) {
		// State 0 means the drag type is still undecided. 1 is seek, 2 is brightness, 3 is volume,
		// and -1 makes onScroll ignore the gesture.
		player.touchState = 0;
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		if (player.active) {
			if (player.controls != null) {
				// Hiding the controls also drops the pending auto-hide callback and moves focus
				// back to the player view.
				if (player.controls.controlsVisible) {
					player.handler.removeCallbacks(player.hideControlsRunnable);
					player.controls.setControlsVisible(false);
					player.requestFocus();
				} else {
					player.showControls();
				}
			}
		}
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent event) {
		if (!player.active || player.controls == null) return true;
		// For a width of 900 the zones are x < 300 (back), x > 600 (forward), and the middle,
		// which toggles play.
		float third = player.getWidth() / 3f;
		if (event.getX() < third) {
			player.seekRelative(-player.media.seekStep);
			return true;
		}
		if (event.getX() > third * 2f) {
			player.seekRelative(player.media.seekStep);
			return true;
		}
		VideoPlayerView.applyPlaying(player, !player.playing);
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent start, MotionEvent current, float distanceX, float distanceY) {
		// Any scroll is ignored before layout, outside active playback, for a gesture marked -1,
		// or with more than one finger.
		if (start == null
			|| player.getWidth() == 0 || player.getHeight() == 0
			|| !player.active || player.controls == null
			|| player.touchState == -1 || current.getPointerCount() > 1) {
			return false;
		}
		MainActivity activity = player.activity;
		AudioManager audioManager = player.audioManager;
		float dx = current.getX() - start.getX();
		float dy = current.getY() - start.getY();
		if (player.touchState == 0) {
			// Both offsets are measured from the gesture's start point, so small jitter below the
			// slop never picks a mode.
			if (Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop) return false;
			// A tie or a mostly vertical drag goes to brightness or volume.
			if (Math.abs(dx) > Math.abs(dy)) {
				// Horizontal drags never seek live items or items without a known duration.
				if (player.media.live || player.duration <= 0) return false;
				player.touchState = 1;
			} else if (start.getX() < player.getWidth() / 2f) {
				player.touchState = 2;
				float brightness = activity.getWindow().getAttributes().screenBrightness;
				// The negated comparison also catches NaN, not only the negative value that means
				// the window follows the system level.
				if (!(brightness >= 0f)) {
					try {
						int system = Settings.System.getInt(
							activity.getContentResolver(),
							Settings.System.SCREEN_BRIGHTNESS
						);
						// The system value is scaled from 0–255, so 128 gives about 0.50, and 0 is
						// raised to the 0.02 floor.
						brightness = system >= 0 && system <= 255
							? Math.min(Math.max(system / 255f, 0.02f), 1f)
							: 0.5f;
					} catch (Settings.SettingNotFoundException | RuntimeException ignored) {
						brightness = 0.5f;
					}
				}
				player.dragStartLevel = brightness;
			} else {
				player.touchState = 3;
				// Math.max keeps the divisor at least 1, so a zero maximum cannot divide by zero.
				int max = Math.max(1, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
				player.dragStartLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) max;
			}
		}
		if (player.touchState == 1) {
			// A full-width drag spans 120 s: dx of half the width gives 60000 ms, which is then
			// clamped to 0..duration.
			long delta = Math.round(dx / player.getWidth() * 120_000d);
			player.seekOnRelease = Math.max(0, Math.min(player.position + delta, player.duration));
			// This only records the target in seekOnRelease and shows it. Integer division
			// truncates the seconds, so a delta of -1500 ms reads "−1 s".
			player.controls.showMessage(PlayerControls.formatTime(player.seekOnRelease)
				+ "  (" + (delta < 0 ? "−" : "+") + Math.abs(delta / 1000) + " s)");
		} else if (player.touchState == 2) {
			// Dragging up lowers dy and raises the level: a start of 0.5 with an upward drag of a
			// quarter of the height gives 0.75, kept within 0.02..1.
			float scale = Math.min(Math.max(player.dragStartLevel - dy / player.getHeight(), 0.02f), 1f);
			WindowManager.LayoutParams params = activity.getWindow().getAttributes();
			params.screenBrightness = scale;
			activity.getWindow().setAttributes(params);
			player.controls.showMessage("Brightness " + Math.round(scale * 100f) + "%");
		} else if (player.touchState == 3) {
			int max = Math.max(1, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			float scale = Math.min(Math.max(player.dragStartLevel - dy / player.getHeight(), 0f), 1f);
			// Volume is rounded to the stream's steps, so with 15 steps a scale of 0.5 sets 8, and
			// flags 0 show no system volume UI.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(max * scale), 0);
			player.controls.showMessage("Volume " + Math.round(scale * 100f) + "%");
		}
		return true;
	}
}
