/*
 * Runs one of two background jobs chosen by kind. Kind 0 downloads an update package over HTTP
 * into the cache directory, hashing bytes with SHA-256 as they are written and reporting progress
 * through UpdateInstaller.setStatus. It then checks the checksum, passes the file to verifyUpdate,
 * records it under UpdateInstaller.lock and calls installUpdate. Any exception deletes the file
 * and reports an error status, using the exception message when there is one. Other kinds drop a
 * pending subtitle track from the player and report it as failed.
 */
package app.core;

import player.VideoPlayerView;
import player.ExternalSubtitle;
import player.SubtitleState;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public final class UpdateDownloader implements Runnable {
  public void run() {
    switch (this.kind) {
      case 0: {
        final UpdateInstaller manager = (UpdateInstaller) this.target;
        final String downloadUrl = (String) this.first;
        final String expectedSha256 = (String) this.second;

        final File updatesDir = new File(manager.activity.getCacheDir(), "updates");
        // A fixed file name means each download overwrites the previous one.
        final File apkFile = new File(updatesDir, "tvapp-update.apk");
        HttpURLConnection connection = null;

        try {
          if (!updatesDir.isDirectory() && !updatesDir.mkdirs()) {
            throw new IOException("There's no room to download the update.");
          }

          connection = (HttpURLConnection) new URL(downloadUrl).openConnection();

          connection.setConnectTimeout(15_000);
          connection.setReadTimeout(30_000);
          connection.setInstanceFollowRedirects(true);

          int code = connection.getResponseCode();
          // Only 200 counts as success; redirects are followed first, so a 200 reached after a
          // redirect still passes.
          if (code != HttpURLConnection.HTTP_OK) throw new IOException("The download failed (HTTP " + code + ").");

          // This is -1 when the server sends no length; the size check below then passes and no
          // progress is reported, but the running count still caps the download.
          final long total = connection.getContentLengthLong();

          // Updates are limited to 100 MiB
          if (total > 104857600L) throw new IOException("The download is too large.");

          final var digest = MessageDigest.getInstance("SHA-256");

          try (var input = new BufferedInputStream(connection.getInputStream());
              var output = new FileOutputStream(apkFile)) {
            final byte[] buffer = new byte[64 * 1024];

            long downloaded = 0L;
            int read;

            while ((read = input.read(buffer)) != -1) {
              downloaded += read;
              // Checked on every chunk, so a server that omits or understates its length still
              // cannot write more than 100 MiB.
              if (downloaded > 104857600L) throw new IOException("The download is too large.");

              output.write(buffer, 0, read);

              digest.update(buffer, 0, read);

              // Progress is a fraction; for example, 32 MiB of 64 MiB reports 0.5.
              if (total > 0L) UpdateInstaller.setStatus("downloading", (double) downloaded / total, null);
            }
          }

          UpdateInstaller.setStatus("verifying", 1.0, null);

          // An empty expected checksum skips the comparison; otherwise the hex string must equal
          // it exactly, since equals is case-sensitive.
          if (!expectedSha256.isEmpty() && !expectedSha256.equals(UpdateInstaller.toHex(digest.digest()))) {
            throw new IOException("The download doesn't match its checksum. Try again.");
          }

          manager.verifyUpdate(apkFile);
          // Set under the shared lock, and only after both checks pass, so readers holding the
          // lock see only a verified file.
          synchronized (UpdateInstaller.lock) {
            UpdateInstaller.downloadedFile = apkFile;
          }
          manager.installUpdate();
        } catch (Exception caughtException) {
          apkFile.delete();
          UpdateInstaller.setStatus(
              "error",
              0.0,
              caughtException.getMessage() == null ? "The update couldn't be downloaded." : caughtException.getMessage()
          );
        } finally {
          if (connection != null) connection.disconnect();
        }

        return;
      }

      default: {
        final VideoPlayerView player = (VideoPlayerView) this.target;
        final SubtitleState pending = (SubtitleState) this.first;
        final ExternalSubtitle external = (ExternalSubtitle) this.second;

        // The failure is reported only if the track was still pending and this call removed it.
        if (player.pendingTracks.remove(pending)) player.onSubtitleFailed(external);
        return;
      }
    }
  }

  public UpdateDownloader(final Object target, final Object first, final Object second, final int kind) {
    this.kind = kind;
    this.target = target;
    this.first = first;
    this.second = second;
  }

  public final int kind;
  public final Object target;
  public final Object first;
  public final Object second;
}
