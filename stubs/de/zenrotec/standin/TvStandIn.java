package de.zenrotec.standin;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app on an Android TV (a device, not code), on 127.0.0.1, port 6768 by default
 * (the port of the DVB-C variants). It answers as the TV app does:
 * <ul>
 * <li>GET /available: "OK" (the app is installed and running);</li>
 * <li>GET /setup: "FALSE" while it has no connection settings, then "TRUE" (set up: the app sends its
 * settings only to a TV that does not answer "TRUE");</li>
 * <li>multipart POST /: with setup=true it takes the connection settings in the other fields;
 * with action=PLAY_SVC (svcref) or PLAY_MOVIE (movie_svcref) it plays that; either way the
 * answer starts with "OK". Anything else gets 400 "ERROR".</li>
 * </ul>
 * It records every request, so a test can read what it got: getReceived(), getSettings(),
 * getPlayed(). Tests start it with start(port) (0 picks a free port) and stop it with stop();
 * standalone: java -cp target/classes de.zenrotec.standin.TvStandIn [--port PORT].
 */
public final class TvStandIn {

    /** One request: method, path and the fields of a POST. */
    public static final class Received {
        public final String method;
        public final String path;
        public final Map<String, String> fields;

        Received(String method, String path, Map<String, String> fields) {
            this.method = method;
            this.path = path;
            this.fields = Collections.unmodifiableMap(fields);
        }

        @Override
        public String toString() {
            return method + " " + path + (fields.isEmpty() ? "" : " " + fields);
        }
    }

    private final LoopbackServer server;
    private final List<Received> received = new ArrayList<Received>();
    private final List<Map<String, String>> played = new ArrayList<Map<String, String>>();
    private Map<String, String> settings = null;

    private TvStandIn(int port) throws IOException {
        server = new LoopbackServer(port, "android tv") {
            @Override
            LoopbackServer.Answer serve(LoopbackServer.Request request, Socket connection) {
                return answer(request);
            }
        };
    }

    public static TvStandIn start(int port) throws IOException {
        return new TvStandIn(port);
    }

    public int getPort() {
        return server.port();
    }

    public void stop() {
        server.close();
    }

    public synchronized List<Received> getReceived() {
        return new ArrayList<Received>(received);
    }

    /** The connection settings the TV holds (the fields of the last setup), null before any. */
    public synchronized Map<String, String> getSettings() {
        return settings == null ? null : new LinkedHashMap<String, String>(settings);
    }

    /** The fields of each play request, in order. */
    public synchronized List<Map<String, String>> getPlayed() {
        return new ArrayList<Map<String, String>>(played);
    }

    private synchronized LoopbackServer.Answer answer(LoopbackServer.Request request) {
        String path = request.path();
        Map<String, String> fields = new LinkedHashMap<String, String>();
        if (request.method.equals("POST")) {
            try {
                fields = multipart(request);
            } catch (IOException e) {
                received.add(new Received(request.method, path, fields));
                return new LoopbackServer.Answer("400 Bad Request", "text/plain", "ERROR " + e.getMessage());
            }
        }
        received.add(new Received(request.method, path, fields));

        if (request.method.equals("GET") && path.equals("/available"))
            return ok("OK");
        if (request.method.equals("GET") && path.equals("/setup"))
            return ok(settings == null ? "FALSE" : "TRUE");
        if (request.method.equals("POST") && path.equals("/")) {
            if ("true".equals(fields.get("setup"))) {
                settings = new LinkedHashMap<String, String>(fields);
                settings.remove("setup");
                return ok("OK");
            }
            String action = fields.get("action");
            if (("PLAY_SVC".equals(action) && fields.get("svcref") != null) || ("PLAY_MOVIE".equals(action) && fields.get("movie_svcref") != null)) {
                played.add(fields);
                return ok("OK");
            }
            return new LoopbackServer.Answer("400 Bad Request", "text/plain", "ERROR unknown request");
        }
        return new LoopbackServer.Answer("404 Not Found", "text/plain", "ERROR not found");
    }

    private static LoopbackServer.Answer ok(String body) {
        return new LoopbackServer.Answer("200 OK", "text/plain", body);
    }

    /** The fields of a multipart/form-data body. */
    private static Map<String, String> multipart(LoopbackServer.Request request) throws IOException {
        String type = request.header("content-type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (type == null || !type.startsWith("multipart/form-data") || b < 0)
            throw new IOException("not multipart/form-data");
        String boundary = "--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim();
        String body = new String(request.body, LoopbackServer.UTF8);
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0)
                continue;
            String head = part.substring(0, headEnd);
            int n = head.indexOf("name=\"");
            if (n < 0)
                continue;
            String name = head.substring(n + 6, head.indexOf('"', n + 6));
            String value = part.substring(headEnd + 4);
            if (value.endsWith("\r\n"))
                value = value.substring(0, value.length() - 2);
            fields.put(name, value);
        }
        return fields;
    }

    public static void main(String[] args) throws Exception {
        int port = 6768;
        if (args.length == 2 && args[0].equals("--port"))
            port = Integer.parseInt(args[1]);
        else if (args.length != 0)
            throw new IllegalArgumentException("usage: TvStandIn [--port PORT]");
        TvStandIn tv = start(port);
        System.out.println("Android TV stand-in: http://127.0.0.1:" + tv.getPort() + "/available, /setup, POST /");
        Thread.sleep(Long.MAX_VALUE);
    }
}
