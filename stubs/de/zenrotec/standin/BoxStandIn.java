package de.zenrotec.standin;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the DVB-C box (a cable router / SAT>IP server; a device, not code), on 127.0.0.1.
 * Its channels and programmes come from a data file (stubs/box/channels.txt).
 * <ul>
 * <li>HTTP (port 80 by default): GET /dvb/m3u/tvhd.m3u, tvsd.m3u, radio.m3u list the channels
 * as "#EXTINF:0,name" lines, each followed by the channel's rtsp://127.0.0.1:RTSP/?query.</li>
 * <li>RTSP (port 554 by default): DESCRIBE rtsp://...?query answers, in place of the stream,
 * with what the stream's tables would tell (tab-separated lines): "service, id, name", for TV
 * "video, width, height", and per event "event, id, start (epoch s), duration (s), running
 * status (4 running, 1 not yet), title, short text, long text": the event running now and
 * those of the next 24 hours. The libVLC stand-in logs them as VLC's demuxer does. An unknown
 * query gets 404.</li>
 * </ul>
 * Tests start it with start(httpPort, rtspPort, dataFile) (0 picks a free port) and stop it with
 * stop(); standalone: java -cp target/classes de.zenrotec.standin.BoxStandIn [--http PORT]
 * [--rtsp PORT] [--data FILE]. Ports below 1024 need root (the loopback-only namespace of the
 * README's start command runs as root).
 */
public final class BoxStandIn {
    static final long HORIZON_MS = 24L * 60 * 60 * 1000;

    private final BoxData data;
    private final LoopbackServer http;
    private final LoopbackServer rtsp;
    private final List<String> requests = new ArrayList<String>();

    private BoxStandIn(BoxData data, int httpPort, int rtspPort) throws IOException {
        this.data = data;
        rtsp = new LoopbackServer(rtspPort, "box rtsp") {
            @Override
            LoopbackServer.Answer serve(LoopbackServer.Request request, Socket connection) {
                return rtsp(request);
            }
        };
        try {
            http = new LoopbackServer(httpPort, "box http") {
                @Override
                LoopbackServer.Answer serve(LoopbackServer.Request request, Socket connection) {
                    return http(request, connection);
                }
            };
        } catch (IOException e) {
            rtsp.close();
            throw e;
        }
    }

    /** Starts the box on 127.0.0.1 with the channels of dataFile (null: the shipped file). */
    public static BoxStandIn start(int httpPort, int rtspPort, File dataFile) throws IOException {
        return new BoxStandIn(BoxData.read(dataFile != null ? dataFile : defaultData()), httpPort, rtspPort);
    }

    /** stubs/box/channels.txt, from the working directory or beside the compiled classes. */
    public static File defaultData() {
        File f = new File("stubs/box/channels.txt");
        if (f.isFile())
            return f;
        try {
            File classes = new File(BoxStandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            File beside = new File(classes.getParentFile().getParentFile(), "stubs/box/channels.txt");
            if (beside.isFile())
                return beside;
        } catch (Exception e) {
            // not from a class folder
        }
        return f;
    }

    public int getHttpPort() {
        return http.port();
    }

    public int getRtspPort() {
        return rtsp.port();
    }

    /** What the box was asked, in order: "GET /dvb/m3u/tvhd.m3u", "DESCRIBE query" ... */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    public void stop() {
        http.close();
        rtsp.close();
    }

    private void record(String request) {
        synchronized (requests) {
            requests.add(request);
        }
    }

    private LoopbackServer.Answer http(LoopbackServer.Request request, Socket connection) {
        record(request.method + " " + request.uri);
        if (!request.method.equals("GET"))
            return new LoopbackServer.Answer("405 Method Not Allowed", "text/plain", "");
        String path = request.path();
        String list = path.equals("/dvb/m3u/tvhd.m3u") ? "hd" : path.equals("/dvb/m3u/tvsd.m3u") ? "sd" : path.equals("/dvb/m3u/radio.m3u") ? "radio" : null;
        if (list == null)
            return new LoopbackServer.Answer("404 Not Found", "text/plain", "not found: " + path);
        String host = connection.getLocalAddress().getHostAddress();
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (BoxData.Channel c : data.list(list))
            m3u.append("#EXTINF:0,").append(c.name).append('\n').append("rtsp://").append(host).append(':').append(getRtspPort()).append("/?").append(c.query).append('\n');
        return new LoopbackServer.Answer("200 OK", "audio/x-mpegurl; charset=utf-8", m3u.toString());
    }

    private LoopbackServer.Answer rtsp(LoopbackServer.Request request) {
        if (!request.method.equals("DESCRIBE"))
            return new LoopbackServer.Answer("501 Not Implemented", "text/plain", "");
        String query = request.query();
        record("DESCRIBE " + query);
        BoxData.Channel c = data.byQuery(query);
        if (c == null)
            return new LoopbackServer.Answer("404 Not Found", "text/plain", "");
        StringBuilder body = new StringBuilder();
        body.append("service\t").append(c.serviceId).append('\t').append(c.name).append('\n');
        if (c.list.equals("hd"))
            body.append("video\t1920\t1080\n");
        else if (c.list.equals("sd"))
            body.append("video\t720\t576\n");
        long now = System.currentTimeMillis();
        for (BoxData.Event e : BoxData.programme(c, now, HORIZON_MS))
            body.append("event\t").append(e.id).append('\t').append(e.start / 1000).append('\t').append((e.end - e.start) / 1000).append('\t').append(e.start <= now ? 4 : 1).append('\t').append(e.title).append('\t').append(e.shortText).append('\t').append(e.longText).append('\n');
        return new LoopbackServer.Answer("200 OK", "text/tab-separated-values; charset=utf-8", body.toString());
    }

    public static void main(String[] args) throws Exception {
        int httpPort = 80, rtspPort = 554;
        File dataFile = null;
        if (args.length % 2 != 0)
            throw new IllegalArgumentException("usage: BoxStandIn [--http PORT] [--rtsp PORT] [--data FILE]");
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--http"))
                httpPort = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--rtsp"))
                rtspPort = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--data"))
                dataFile = new File(args[i + 1]);
            else
                throw new IllegalArgumentException("usage: BoxStandIn [--http PORT] [--rtsp PORT] [--data FILE]");
        }
        BoxStandIn box = start(httpPort, rtspPort, dataFile);
        System.out.println("DVB-C box stand-in: http://127.0.0.1:" + box.getHttpPort() + "/dvb/m3u/tvhd.m3u (tvsd.m3u, radio.m3u), rtsp://127.0.0.1:" + box.getRtspPort() + ", " + box.data.channels.size() + " channels");
        Thread.sleep(Long.MAX_VALUE);
    }
}
