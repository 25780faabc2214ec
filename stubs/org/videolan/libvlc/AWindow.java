package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in part of libVLC (not the real library): the IVLCVout of a MediaPlayer. Attaching the
 * views makes the surfaces (callbacks told on the main thread); when the player has a picture
 * size, the layout listener given to attachViews is told it.
 */
final class AWindow implements IVLCVout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Callback> callbacks = new ArrayList<Callback>();
    private SurfaceView videoView;
    private OnNewVideoLayoutListener layoutListener;
    private boolean attached;

    @Override
    public void setVideoView(SurfaceView videoSurfaceView) {
        if (attached)
            throw new IllegalStateException("already attached");
        videoView = videoSurfaceView;
    }

    @Override
    public void attachViews() {
        attachViews(null);
    }

    @Override
    public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {
        if (attached)
            throw new IllegalStateException("already attached");
        if (videoView == null)
            throw new IllegalStateException("no video view set");
        attached = true;
        layoutListener = onNewVideoLayoutListener;
        for (final Callback c : callbacks())
            handler.post(new Runnable() {
                @Override
                public void run() {
                    c.onSurfacesCreated(AWindow.this);
                }
            });
    }

    @Override
    public void detachViews() {
        if (!attached)
            return;
        attached = false;
        layoutListener = null;
        for (final Callback c : callbacks())
            handler.post(new Runnable() {
                @Override
                public void run() {
                    c.onSurfacesDestroyed(AWindow.this);
                }
            });
    }

    @Override
    public boolean areViewsAttached() {
        return attached;
    }

    @Override
    public void addCallback(Callback callback) {
        synchronized (callbacks) {
            if (!callbacks.contains(callback))
                callbacks.add(callback);
        }
    }

    @Override
    public void removeCallback(Callback callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    /**
     * Both sizes are ignored in this stub; libVLC passes the window size on to its native video
     * output.
     */
    @Override
    public void setWindowSize(int width, int height) {
    }

    /** Called by the player once the picture size of the stream is known. */
    void videoLayout(final int width, final int height) {
        final OnNewVideoLayoutListener l = layoutListener;
        if (!attached || l == null)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Visible size always equals full size and the aspect ratio is always 1:1 here,
                // while libVLC reports the stream's own values.
                l.onNewVideoLayout(AWindow.this, width, height, width, height, 1, 1);
            }
        });
    }

    private List<Callback> callbacks() {
        synchronized (callbacks) {
            return new ArrayList<Callback>(callbacks);
        }
    }
}
