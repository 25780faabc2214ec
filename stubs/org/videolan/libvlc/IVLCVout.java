package org.videolan.libvlc;

import android.view.SurfaceView;

/**
 * Stand-in for libVLC's IVLCVout (the real library is native and can't run on the JVM; in the
 * older layout the player code uses it sits in org.videolan.libvlc): the video output of a
 * MediaPlayer, given a view to draw in.
 */
public interface IVLCVout {

    interface OnNewVideoLayoutListener {
        void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);
    }

    interface Callback {
        void onSurfacesCreated(IVLCVout vlcVout);

        void onSurfacesDestroyed(IVLCVout vlcVout);
    }

    void setVideoView(SurfaceView videoSurfaceView);

    void attachViews();

    void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener);

    void detachViews();

    boolean areViewsAttached();

    void addCallback(Callback callback);

    void removeCallback(Callback callback);

    void setWindowSize(int width, int height);
}
