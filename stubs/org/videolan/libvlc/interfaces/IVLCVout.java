// Stand-in for libVLC's video output interface (see MediaPlayer in this folder).
package org.videolan.libvlc.interfaces;

public interface IVLCVout {
    interface Callback {
        void onSurfacesCreated(IVLCVout vout);

        void onSurfacesDestroyed(IVLCVout vout);
    }

    void addCallback(Callback callback);

    void removeCallback(Callback callback);

    boolean areViewsAttached();
}
