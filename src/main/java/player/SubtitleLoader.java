/*
 * Downloads an external subtitle, checks that it looks like SRT or WebVTT, and writes it as a
 * UTF-8 temporary file in the given directory. It then always posts a SubtitleAttacher to the
 * player's handler with the file, or with null on any failure, so the outcome is handled where the
 * player state lives. The labelled block lets every rejection jump to that single post with the
 * file still null.
 */
package player;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.videolan.libvlc.MediaPlayer;

public final class SubtitleLoader implements Runnable {
	public final VideoPlayerView player;
	public final ExternalSubtitle source;
	public final File directory;
	public final MediaItem item;
	public final MediaPlayer mediaPlayer;

	public SubtitleLoader(VideoPlayerView player, ExternalSubtitle source, File directory, MediaItem item, MediaPlayer mediaPlayer) {
		this.player = player;
		this.source = source;
		this.directory = directory;
		this.item = item;
		this.mediaPlayer = mediaPlayer;
	}

	@Override
	public void run() {
		File subtitleFile = null;
		HttpURLConnection connection = null;
		try {
			load: {
				byte[] data = null;
				String location = source.uri.toString();
				// Up to four requests, following redirects by hand and only over HTTPS.
				for (int redirects = 0; redirects < 4 && data == null; redirects++) {
					URL url = new URL(location);
					if (!"https".equalsIgnoreCase(url.getProtocol())) {
						// A non-HTTPS address aborts the download, including one reached through a
						// redirect.
						break load;
					}
					connection = (HttpURLConnection) url.openConnection();
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(15000);
					// Redirects are disabled here so that each hop passes the HTTPS check above.
					connection.setInstanceFollowRedirects(false);
					connection.setRequestProperty("User-Agent", "MediaApp/1.0 (+https://media-app.example)");
					connection.setRequestProperty("Accept", "*/*");
					int status = connection.getResponseCode();
					if (status >= 300 && status < 400) {
						String redirect = connection.getHeaderField("Location");
						connection.disconnect();
						connection = null;
						if (redirect == null) {
							break load;
						}
						// A relative Location is resolved against the current URL, so
						// "/subs/a.srt" keeps the same host. If the fourth response is still a
						// redirect, data stays null and nothing is written.
						location = new URL(url, redirect).toString();
					} else if (status == HttpURLConnection.HTTP_OK) {
						try (InputStream input = connection.getInputStream()) {
							data = SubtitleText.readAll(input);
						}
					} else {
						break load;
					}
				}
				// An empty body is treated like no body, so no file is created.
				if (data != null && data.length != 0) {
					String subtitle = SubtitleText.decode(data, source.language);
					// Text without the "-->" cue-timing arrow is rejected, because both SRT and
					// WebVTT cues contain it.
					if (!subtitle.contains("-->")) {
						break load;
					}
					// The directory is created on demand, and the file is skipped if it is neither
					// present nor creatable.
					if (!directory.isDirectory() && !directory.mkdirs()) {
						break load;
					}
					SubtitleText.deleteOldFiles(directory);
					subtitleFile = File.createTempFile(
						"subtitle-",
						subtitle.startsWith("WEBVTT") ? ".vtt" : ".srt",
						directory
					);
					try (FileOutputStream output = new FileOutputStream(subtitleFile)) {
						output.write(subtitle.getBytes(StandardCharsets.UTF_8));
					}
				}
			}
		} catch (IOException | RuntimeException ignored) {
			// A failure after the file was created still reports null, so the attacher treats it
			// as failed.
			subtitleFile = null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		player.handler.post(new SubtitleAttacher(player, item, mediaPlayer, subtitleFile, source));
	}
}
