package org.videolan.libvlc;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in part of libVLC (not the real library): the log that libVLC writes under the tag "VLC"
 * on Android. Lines go to android.util.Log and to the log file that the `logcat` stand-in
 * (stubs/bin/logcat) prints, in logcat's "threadtime" form. The file is $STANDIN_LOGCAT, or
 * standin-logcat.log in java.io.tmpdir (/tmp, where the logcat stand-in looks by default).
 * At 4 MB the file is moved to FILE.1 and a new one is started, as logcat's ring buffer drops old
 * lines.
 */
final class StandInLog {
    static final String TAG = "VLC";
    private static final long MAX_SIZE = 4L * 1024 * 1024;
    private static final Object LOCK = new Object();
    private static String pid;

    private StandInLog() {}

    static File file() {
        String path = System.getenv("STANDIN_LOGCAT");
        if (path == null || path.length() == 0)
            return new File(System.getProperty("java.io.tmpdir"), "standin-logcat.log");
        return new File(path);
    }

    /** priority: one of Log.VERBOSE .. Log.ASSERT; module: the VLC module that speaks. */
    static void log(int priority, String module, String message) {
        String text = module + ": " + message;
        try {
            Log.println(priority, TAG, text);
        } catch (RuntimeException | LinkageError e) {
            // android.util.Log does not work outside the Android host
        }
        // The TID column holds the JVM's thread id, not the kernel thread id that logcat prints in
        // threadtime form.
        String line = String.format(Locale.US, "%s %5s %5d %c %-8s: %s\n", new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()), pid(), Thread.currentThread().getId(), "??VDIWEF".charAt(Math.max(0, Math.min(7, priority))), TAG, text);
        synchronized (LOCK) {
            File f = file();
            try {
                if (f.length() > MAX_SIZE) {
                    File old = new File(f.getPath() + ".1");
                    old.delete();
                    f.renameTo(old);
                }
                FileOutputStream out = new FileOutputStream(f, true);
                try {
                    out.write(line.getBytes(Charset.forName("UTF-8")));
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "cannot write " + f + ": " + e.getMessage());
            }
        }
    }

    private static String pid() {
        if (pid == null) {
            String name = ManagementFactory.getRuntimeMXBean().getName();
            pid = name.indexOf('@') > 0 ? name.substring(0, name.indexOf('@')) : name;
        }
        return pid;
    }
}
