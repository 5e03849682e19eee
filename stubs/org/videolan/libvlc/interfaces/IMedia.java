// Stand-in for libVLC's media interface: only the video track description the app reads.
package org.videolan.libvlc.interfaces;

public interface IMedia {
    class VideoTrack {
        public int width, height, sarNum, sarDen, orientation;
    }
}
