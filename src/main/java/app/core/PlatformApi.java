/*
 * Thin static wrappers over Android audio-focus, picture-in-picture, remote-action and receiver
 * APIs, so callers reach them through one class. Audio focus is requested and abandoned with the
 * same AudioFocusRequest object, whose builder already asks for full, non-transient focus gain.
 * Picture-in-picture parameters start from a fresh builder that callers can strip of actions or
 * give a source-rect hint.
 */
package app.core;

import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

import player.MediaControlReceiver;

import java.util.Collections;

import space.ralrolio.tv.MainActivity;

public abstract class PlatformApi {
  public static void abandonAudioFocus(
      final AudioManager manager,
      final AudioFocusRequest request) {
    manager.abandonAudioFocusRequest(request);
  }

  public static PictureInPictureParams.Builder clearPipActions(final PictureInPictureParams.Builder builder) {
    // Setting an empty list removes any remote action buttons previously set on this builder.
    return builder.setActions(Collections.emptyList());
  }

  public static RemoteAction createRemoteAction(
      final Icon        icon,
      final String title,
      final String description,
      final PendingIntent intent) {
    return new RemoteAction(icon, title, description, intent);
  }

  public static PictureInPictureParams.Builder newPipParamsBuilder() {
    return new PictureInPictureParams.Builder();
  }

  public static AudioFocusRequest.Builder newAudioFocusRequestBuilder() {
    return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN);
  }

  public static void registerNotExportedReceiver(
      final MainActivity      activity,
      final MediaControlReceiver receiver,
      final IntentFilter  filter) {
    // RECEIVER_NOT_EXPORTED stops other apps from sending broadcasts to the media-control
    // receiver.
    activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
  }

  public static void requestAudioFocus(
      final AudioManager manager,
      final AudioFocusRequest request) {
    manager.requestAudioFocus(request);
  }

  public static void setPipSourceRect(
      final PictureInPictureParams.Builder builder,
      final Rect rect) {
    builder.setSourceRectHint(rect);
  }
}
