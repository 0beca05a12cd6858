/* Stand-in for LibVLC's video output interface (see LibVLC.java): the view and size are only held. */
package org.videolan.libvlc.interfaces;

import android.view.SurfaceView;

public interface IVLCVout {
    void setVideoView(SurfaceView view);

    void attachViews();

    void detachViews();

    void setWindowSize(int width, int height);
}
