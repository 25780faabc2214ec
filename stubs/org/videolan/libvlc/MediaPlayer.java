package org.videolan.libvlc;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for libVLC's MediaPlayer (the real library is native and can't run on the JVM). It
 * decodes nothing: it opens the media's location and reports the states a player goes through
 * (Opening, Playing, Stopped, Error ...) through getPlayerState() and the media's getState().
 * An rtsp:// media is asked of the DVB-C box (its stand-in, de.zenrotec.standin.BoxStandIn) with
 * DESCRIBE; the box answers with the channel's service, picture size and programme, which stand
 * here for the stream's tables: while playing, the box is asked every 2 s and its new events are
 * logged in the lines that VLC's demuxer logs for EIT events (tag VLC, warning, from verbosity -v
 * on), which the app reads through `logcat`.
 */
public class MediaPlayer {

    private static final long EIT_INTERVAL_MS = 2000;
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final List<String> AUDIO_OUTPUTS = Arrays.asList("android_audiotrack", "opensles_android", "aaudio", "amem", "dummy");

    private final LibVLC libVLC;
    private final AWindow window = new AWindow();
    private Media media;
    private volatile int state = Media.State.NothingSpecial;
    private volatile boolean released;
    private volatile int generation;
    private Thread input;
    private float position;
    private int cseq;

    public MediaPlayer(LibVLC libVLC) {
        this.libVLC = libVLC;
    }

    public boolean setAudioOutput(String aout) {
        // True only for the names in AUDIO_OUTPUTS, and nothing changes; libVLC switches its audio
        // output to the named module.
        return AUDIO_OUTPUTS.contains(aout);
    }

    public IVLCVout getVLCVout() {
        return window;
    }

    public void setMedia(Media media) {
        if (state == Media.State.Opening || state == Media.State.Playing || state == Media.State.Paused)
            stop();
        synchronized (this) {
            this.media = media;
            position = 0;
            state = Media.State.NothingSpecial;
        }
    }

    public Media getMedia() {
        return media;
    }

    public void play() {
        final Media m;
        final int gen;
        final Thread t;
        synchronized (this) {
            if (released || media == null || state == Media.State.Opening || state == Media.State.Playing)
                return;
            m = media;
            gen = ++generation;
            t = new Thread(new Runnable() {
                @Override
                public void run() {
                    runInput(m, gen);
                }
            }, "vlc-input");
            t.setDaemon(true);
            input = t;
        }
        setState(m, gen, Media.State.Opening);
        t.start();
    }

    public void stop() {
        Thread t;
        Media m;
        synchronized (this) {
            generation++;
            t = input;
            input = null;
            m = media;
        }
        if (t != null)
            t.interrupt();
        if (state != Media.State.NothingSpecial && state != Media.State.Stopped) {
            state = Media.State.Stopped;
            if (m != null)
                m.setState(Media.State.Stopped);
        }
    }

    public void release() {
        stop();
        synchronized (this) {
            released = true;
        }
    }

    public boolean isReleased() {
        return released;
    }

    /** libvlc_state_t: 0 nothing, 1 opening, 3 playing, 4 paused, 5 stopped, 6 ended, 7 error. */
    public int getPlayerState() {
        return state;
    }

    /**
     * Changes only through setPosition and setMedia; it never advances during playback as libVLC's
     * position does.
     */
    public float getPosition() {
        return position;
    }

    /** Live streams (rtsp, http) can't be sought; a file keeps the position (0..1). */
    public void setPosition(float pos) {
        Media m = media;
        if (m != null && isFile(m.uri))
            position = Math.max(0f, Math.min(1f, pos));
    }

    public boolean setAudioTrack(int index) {
        // Any index is accepted while playing or paused, whereas libVLC fails for a track id the
        // media does not have.
        if (state != Media.State.Playing && state != Media.State.Paused)
            return false;
        libVLC.log(Log.DEBUG, "main input", "audio track " + index + " selected");
        return true;
    }

    /** null casts to nothing (local playback); a renderer that is gone gives -1. */
    public int setRenderer(RendererItem item) {
        if (item != null && !RendererDiscoverer.isRegistered(item)) {
            libVLC.log(Log.ERROR, "chromecast", "renderer " + item.name + " is not available");
            return -1;
        }
        libVLC.log(Log.INFO, "main input", item == null ? "playing locally" : "casting to " + item.displayName + " (" + item.name + ")");
        return 0;
    }

    // The input thread

    private void runInput(Media m, int gen) {
        Uri uri = m.uri;
        String scheme = uri == null ? null : uri.getScheme();
        libVLC.log(Log.DEBUG, "main input", "Creating an input for '" + uri + "'");
        try {
            if ("rtsp".equals(scheme)) {
                Programme p = describe(uri);
                setState(m, gen, Media.State.Playing);
                if (p.videoWidth > 0 && !libVLC.noVideo && !m.hasOption(":no-video"))
                    window.videoLayout(p.videoWidth, p.videoHeight);
                java.util.Set<String> logged = new java.util.HashSet<String>();
                while (gen == generation) {
                    logTables(p, logged);
                    Thread.sleep(EIT_INTERVAL_MS);
                    if (gen == generation)
                        p = describe(uri);
                }
            } else if ("http".equals(scheme) || "https".equals(scheme)) {
                HttpURLConnection c = (HttpURLConnection) new URL(uri.toString()).openConnection();
                c.setConnectTimeout(5000);
                c.setReadTimeout(30000);
                int code = c.getResponseCode();
                if (code / 100 != 2)
                    throw new IOException("HTTP error " + code);
                setState(m, gen, Media.State.Playing);
                InputStream in = c.getInputStream();
                byte[] buf = new byte[8192];
                try {
                    while (gen == generation && in.read(buf) >= 0) {
                        // the stream is taken in and dropped: nothing is decoded
                    }
                } finally {
                    in.close();
                    c.disconnect();
                }
                if (gen == generation)
                    setState(m, gen, Media.State.Ended);
            } else if (isFile(uri)) {
                File f = new File(uri.getPath() == null ? "" : uri.getPath());
                if (!f.canRead())
                    throw new IOException("cannot open file " + f);
                // A readable file stays Playing until stopped and never reaches Ended as it would
                // in libVLC, since nothing is read from it.
                setState(m, gen, Media.State.Playing);
            } else {
                throw new IOException("no access module matched \"" + scheme + "\"");
            }
        } catch (InterruptedException e) {
            // stopped
        } catch (IOException e) {
            if (gen == generation) {
                libVLC.log(Log.ERROR, "main input", "Your input can't be opened: VLC is unable to open the MRL '" + uri + "' (" + e.getMessage() + ")");
                setState(m, gen, Media.State.Error);
            }
        }
    }

    private static boolean isFile(Uri uri) {
        return uri != null && (uri.getScheme() == null || "file".equals(uri.getScheme()));
    }

    private void setState(Media m, int gen, int newState) {
        synchronized (this) {
            if (gen != generation)
                return;
            state = newState;
        }
        m.setState(newState);
    }

    // The box: DESCRIBE and the tables in its answer

    static final class Programme {
        String serviceId = "";
        String name = "";
        int videoWidth, videoHeight;
        final List<String[]> events = new ArrayList<String[]>();
    }

    private Programme describe(Uri uri) throws IOException {
        String host = uri.getHost();
        int port = uri.getPort() > 0 ? uri.getPort() : 554;
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), 5000);
            s.setSoTimeout(10000);
            OutputStream out = s.getOutputStream();
            String request = "DESCRIBE " + uri + " RTSP/1.0\r\nCSeq: " + (++cseq) + "\r\nAccept: text/tab-separated-values\r\nUser-Agent: LibVLC/3.0 (JVM stand-in)\r\n\r\n";
            out.write(request.getBytes(UTF8));
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF8));
            String status = in.readLine();
            if (status == null || !status.startsWith("RTSP/1.0 200"))
                throw new IOException("satip: " + (status == null ? "no answer" : status));
            String line;
            while ((line = in.readLine()) != null && line.length() > 0) {
                // headers: the box closes the connection after its answer
            }
            Programme p = new Programme();
            StringBuilder body = new StringBuilder();
            char[] buf = new char[4096];
            int n;
            while ((n = in.read(buf)) > 0)
                body.append(buf, 0, n);
            for (String row : body.toString().split("\n")) {
                String[] f = row.split("\t", -1);
                if (f[0].equals("service") && f.length >= 3) {
                    p.serviceId = f[1];
                    p.name = f[2];
                } else if (f[0].equals("video") && f.length >= 3) {
                    p.videoWidth = Integer.parseInt(f[1]);
                    p.videoHeight = Integer.parseInt(f[2]);
                } else if (f[0].equals("event") && f.length >= 8) {
                    p.events.add(f);
                }
            }
            return p;
        } finally {
            s.close();
        }
    }

    /**
     * The EIT of the channel as VLC's demuxer logs it, then the program's EPG as the input logs it.
     * As the demuxer takes only new table versions, an event already logged in this playback is not
     * logged again.
     */
    private void logTables(Programme p, java.util.Set<String> logged) {
        int fresh = 0;
        for (String[] e : p.events) {
            if (!logged.add(Arrays.toString(e)))
                continue;
            fresh++;
            // event  id  start(epoch s)  duration(s)  running  title  short text  extended text
            libVLC.log(Log.WARN, "ts demux", "EPG_EIT event id=" + e[1] + " start_time:" + e[2] + " duration=" + e[3] + " running=" + e[4] + " free_ca=0 svcid=" + p.serviceId + " - short event lang=deu '" + e[5] + "' : '" + e[6] + "'");
            if (e[7].length() > 0)
                libVLC.log(Log.WARN, "ts demux", "EPG_EIT_EXT event id=" + e[1] + " svcid=" + p.serviceId + " - extended event lang=deu text='" + e[7] + "'");
        }
        if (fresh > 0)
            libVLC.log(Log.WARN, "main input", "EsOutProgramEpg: number=" + p.serviceId + " name=" + p.name + " [" + p.events.size() + " events]");
    }
}
