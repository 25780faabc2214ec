package org.videolan.libvlc;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for libVLC's LibVLC (the real library is native and can't run on the JVM). Of the
 * options it is given it acts on the verbosity ("-v", "-vv", "--verbose=N": 1 lets the demuxer's
 * EPG lines into the log, 2 also the debug lines) and on "--no-video".
 */
public class LibVLC {
    final int verbosity;
    final boolean noVideo;
    private boolean released;

    public LibVLC(Context context, List<String> options) {
        List<String> opts = options != null ? new ArrayList<String>(options) : new ArrayList<String>();
        int v = 0;
        boolean nv = false;
        for (String o : opts) {
            if (o == null)
                continue;
            if (o.matches("-v+"))
                v = Math.max(v, o.length() - 1);
            else if (o.startsWith("--verbose="))
                try {
                    v = Math.max(v, Integer.parseInt(o.substring(10).trim()));
                } catch (NumberFormatException e) {
                }
            else if (o.equals("--no-video"))
                nv = true;
        }
        verbosity = v;
        noVideo = nv;
        log(Log.DEBUG, "main libvlc", "VLC media player (JVM stand-in), options " + opts);
    }

    public void release() {
        if (!released)
            log(Log.DEBUG, "main libvlc", "released");
        released = true;
    }

    boolean isReleased() {
        return released;
    }

    /** Logs as libVLC does under this instance's verbosity: errors always, warnings from -v, debug from -vv. */
    void log(int priority, String module, String message) {
        int needed = priority >= Log.ERROR ? 0 : priority >= Log.INFO ? 1 : 2;
        if (verbosity >= needed)
            StandInLog.log(priority, module, message);
    }
}
