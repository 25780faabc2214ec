/*
 * One daemon thread accepts connections and starts a daemon thread per socket, which reads the
 * request and passes it to serve(). The reply's status line takes RTSP/1.0 when the request's
 * protocol starts with "RTSP", otherwise HTTP/1.1, and echoes any CSeq header. A body is read only
 * when Content-Length is given. Header names are lower-cased on read, so header() lookups ignore
 * case. close() clears running before closing the socket, so the accept error it causes is not
 * printed.
 */
package de.zenrotec.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Part of the device stand-ins (BoxStandIn, TvStandIn): a server on 127.0.0.1 that reads one
 * HTTP or RTSP request per connection (both have the same form: request line, headers, body)
 * and answers it, then closes the connection.
 */
abstract class LoopbackServer {
    static final Charset UTF8 = Charset.forName("UTF-8");

    private final ServerSocket socket;
    private final Thread acceptor;
    private volatile boolean running = true;

    LoopbackServer(int port, final String name) throws IOException {
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    try {
                        final Socket s = socket.accept();
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handle(s);
                            }
                        }, name + " connection");
                        t.setDaemon(true);
                        t.start();
                    } catch (IOException e) {
                        if (running)
                            System.err.println(name + ": " + e);
                    }
                }
            }
        }, name);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    int port() {
        return socket.getLocalPort();
    }

    void close() {
        running = false;
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    /** The request on this connection; returns the answer (status line, headers and body). */
    abstract Answer serve(Request request, Socket connection);

    private void handle(Socket s) {
        try {
            s.setSoTimeout(30000);
            Request request = Request.read(s.getInputStream());
            if (request == null)
                return;
            Answer a = serve(request, s);
            String cseq = request.header("cseq");
            StringBuilder head = new StringBuilder(request.protocol.startsWith("RTSP") ? "RTSP/1.0" : "HTTP/1.1").append(' ').append(a.status).append("\r\n");
            if (cseq != null)
                head.append("CSeq: ").append(cseq).append("\r\n");
            head.append("Content-Type: ").append(a.contentType).append("\r\n");
            head.append("Content-Length: ").append(a.body.length).append("\r\n");
            head.append("Connection: close\r\n\r\n");
            OutputStream out = s.getOutputStream();
            out.write(head.toString().getBytes(UTF8));
            out.write(a.body);
            out.flush();
        } catch (IOException e) {
            // the caller went away
        } finally {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    static final class Answer {
        final String status;
        final String contentType;
        final byte[] body;

        Answer(String status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body.getBytes(UTF8);
        }
    }

    static final class Request {
        String method, uri, protocol;
        final Map<String, String> headers = new LinkedHashMap<String, String>();
        byte[] body = new byte[0];

        String header(String name) {
            return headers.get(name.toLowerCase(Locale.US));
        }

        /** The path of the request URI, without its query. */
        String path() {
            int q = uri.indexOf('?');
            return q < 0 ? uri : uri.substring(0, q);
        }

        /** What follows the first "?" of the request URI, "" without one. */
        String query() {
            int q = uri.indexOf('?');
            return q < 0 ? "" : uri.substring(q + 1);
        }

        static Request read(InputStream in) throws IOException {
            String line = line(in);
            if (line == null || line.trim().length() == 0)
                return null;
            String[] parts = line.trim().split(" ");
            if (parts.length < 3)
                throw new IOException("bad request line: " + line);
            Request r = new Request();
            r.method = parts[0];
            r.uri = parts[1];
            r.protocol = parts[2];
            while ((line = line(in)) != null && line.length() > 0) {
                int colon = line.indexOf(':');
                if (colon > 0)
                    r.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
            }
            String length = r.header("content-length");
            if (length != null)
                r.body = bytes(in, Integer.parseInt(length));
            return r;
        }

        private static byte[] bytes(InputStream in, int size) throws IOException {
            byte[] b = new byte[size];
            int off = 0, n;
            while (off < size && (n = in.read(b, off, size - off)) > 0)
                off += n;
            if (off < size)
                throw new IOException("body cut short");
            return b;
        }

        /** A line up to CRLF (or LF), null at the end of the stream. */
        private static String line(InputStream in) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) >= 0 && c != '\n')
                b.write(c);
            if (c < 0 && b.size() == 0)
                return null;
            String s = new String(b.toByteArray(), UTF8);
            return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
        }
    }
}
