/*
 * A plain stand-in for SAP's DTR (Design Time Repository) server.
 *
 * It speaks HTTP/1.1 with WebDAV/DeltaV and SAP's XCM extensions, as far as the DTR console
 * (003_console) and the DTR protocol library (001_protocol) need, and keeps its repository in
 * memory (see Model, Resource and Versioning). Every reply is computed from that model and the request.
 * It is not SAP's server and implements only what those clients send.
 *
 * Usage: java -jar dtr-standin.jar <port> <user>:<password> [<user>:<password> ...]
 * It serves http://127.0.0.1:<port>/dtr/ until stopped. Set -Ddtr.standin.trace=true to log
 * each request line and status to stderr.
 */
package com.sap.dtr.standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The stand-in server: an HTTP/1.1 listener on 127.0.0.1 with one thread per connection,
 * keep-alive and Content-Length framing, Basic authentication, and dispatch to {@link Dav}.
 * <p>
 * In-process use: {@code DtrStandIn s = DtrStandIn.start(0, "Administrator:abc");}, then
 * {@link #getPort()}, {@link #getModel()} (e.g. {@code getModel().lookup("/ws/a")}) and
 * {@link #stop()}.
 */
public final class DtrStandIn {

    private static final Map<Integer, String> REASONS = new HashMap<Integer, String>();

    static {
        REASONS.put(100, "Continue");
        REASONS.put(200, "OK");
        REASONS.put(201, "Created");
        REASONS.put(204, "No Content");
        REASONS.put(207, "Multi-Status");
        REASONS.put(302, "Found");
        REASONS.put(400, "Bad Request");
        REASONS.put(401, "Unauthorized");
        REASONS.put(403, "Forbidden");
        REASONS.put(404, "Not Found");
        REASONS.put(405, "Method Not Allowed");
        REASONS.put(409, "Conflict");
        REASONS.put(412, "Precondition Failed");
        REASONS.put(418, "Transaction Failed");
        REASONS.put(500, "Internal Server Error");
        REASONS.put(503, "Service Unavailable");
    }

    /** The reason phrase for a status code. */
    static String reason(int status) {
        String r = REASONS.get(status);
        return r != null ? r : "Unknown";
    }

    private final Model model;
    private final Dav dav;
    private final ServerSocket serverSocket;
    private final Thread acceptThread;
    private final Set<Socket> connections = new HashSet<Socket>();
    private final boolean trace = Boolean.getBoolean("dtr.standin.trace");
    private volatile boolean stopped;

    /**
     * Starts serving on 127.0.0.1.
     *
     * @param port  the port, or 0 for a free one
     * @param users user name to password
     */
    public DtrStandIn(int port, Map<String, String> users) throws IOException {
        model = new Model(users);
        dav = new Dav(model);
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        acceptThread = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "dtr-standin-accept-" + getPort());
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    /** Starts serving on 127.0.0.1; each user is given as "name:password". */
    public static DtrStandIn start(int port, String... users) throws IOException {
        return new DtrStandIn(port, parseUsers(users));
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public Model getModel() {
        return model;
    }

    /** Stops listening and closes all open connections. */
    public void stop() {
        stopped = true;
        try {
            serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
        synchronized (connections) {
            for (Socket s : connections) {
                closeQuietly(s);
            }
            connections.clear();
        }
        try {
            acceptThread.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java -jar dtr-standin.jar <port> <user>:<password> [<user>:<password> ...]");
            System.exit(2);
        }
        String[] users = new String[args.length - 1];
        System.arraycopy(args, 1, users, 0, users.length);
        DtrStandIn server;
        try {
            server = start(Integer.parseInt(args[0]), users);
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.exit(2);
            return;
        }
        System.out.println("DTR stand-in listening on http://127.0.0.1:" + server.getPort() + Model.CONTEXT + "/");
        System.out.flush();
        try {
            server.acceptThread.join();
        } catch (InterruptedException e) {
            server.stop();
        }
    }

    static Map<String, String> parseUsers(String[] users) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String u : users) {
            int colon = u.indexOf(':');
            if (colon <= 0) {
                throw new IllegalArgumentException("not <user>:<password>: " + u);
            }
            map.put(u.substring(0, colon), u.substring(colon + 1));
        }
        return map;
    }

    // -------------------------------------------------------- connections

    private void acceptLoop() {
        while (!stopped) {
            final Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                if (stopped) {
                    return;
                }
                continue;
            }
            synchronized (connections) {
                if (stopped) {
                    closeQuietly(socket);
                    return;
                }
                connections.add(socket);
            }
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        serve(socket);
                    } finally {
                        synchronized (connections) {
                            connections.remove(socket);
                        }
                        closeQuietly(socket);
                    }
                }
            }, "dtr-standin-connection");
            t.setDaemon(true);
            t.start();
        }
    }

    private void serve(Socket socket) {
        try {
            socket.setTcpNoDelay(true);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            while (!stopped) {
                String requestLine = readLine(in);
                if (requestLine == null) {
                    return;
                }
                if (requestLine.length() == 0) {
                    continue; // stray CRLF between requests
                }
                String[] parts = requestLine.split(" ");
                if (parts.length != 3 || !parts[2].startsWith("HTTP/")) {
                    write(out, Response.text(400, "malformed request line"), true);
                    return;
                }
                Request req = new Request(parts[0], parts[1]);
                String line;
                while ((line = readLine(in)) != null && line.length() > 0) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        req.headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                    }
                }
                if (line == null) {
                    return;
                }
                if ("100-continue".equalsIgnoreCase(req.header("expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
                req.body = readBody(in, req);
                String connection = req.header("connection");
                boolean close = "close".equalsIgnoreCase(connection)
                        || (parts[2].equals("HTTP/1.0") && !"keep-alive".equalsIgnoreCase(connection));
                Response resp = handle(req);
                if (req.method.equals("HEAD")) { // the headers of the answer, without its body
                    resp.headers.put("Content-Length", Integer.toString(resp.body.length));
                    resp.body = new byte[0];
                }
                if (trace) {
                    System.err.println("[dtr-standin] " + req.method + " " + req.target + " -> " + resp.status);
                }
                write(out, resp, close);
                if (close) {
                    return;
                }
            }
        } catch (SocketException e) {
            // connection closed by the client or by stop()
        } catch (IOException e) {
            // broken connection
        }
    }

    Response handle(Request req) {
        try {
            if (!authenticate(req)) {
                Response r = Response.text(401, "unknown user or wrong password");
                r.headers.put("WWW-Authenticate", "Basic realm=\"DTR\"");
                return r;
            }
            if (!req.parseTarget()) {
                return Response.text(404, "not below " + Model.CONTEXT + "/: " + req.target);
            }
            // The Host header is never checked, so an HTTP/1.1 request without one is still
            // served. HTTP/1.1 servers are required to answer such a request with 400.
            if (req.path == null) {
                return Response.text(400, "invalid path: " + req.target);
            }
            synchronized (model) {
                return dav.handle(req);
            }
        } catch (Dav.HttpError e) {
            return e.response;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return Response.text(500, "stand-in error: " + e);
        }
    }

    private boolean authenticate(Request req) {
        String auth = req.header("authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            return false;
        }
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        int colon = decoded.indexOf(':');
        if (colon < 0 || !model.checkPassword(decoded.substring(0, colon), decoded.substring(colon + 1))) {
            return false;
        }
        req.user = decoded.substring(0, colon);
        return true;
    }

    // --------------------------------------------------------------- wire

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                byte[] bytes = b.toByteArray();
                int len = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
                return new String(bytes, 0, len, StandardCharsets.ISO_8859_1);
            }
            b.write(c);
            if (b.size() > 65536) {
                throw new IOException("line too long");
            }
        }
        return b.size() == 0 ? null : b.toString("ISO-8859-1");
    }

    private static byte[] readBody(InputStream in, Request req) throws IOException {
        // Chunked decoding is used only when Transfer-Encoding is exactly "chunked". A list of
        // codings such as "gzip, chunked" falls through to Content-Length framing here, whereas
        // HTTP/1.1 decodes the final chunked coding of such a list. Trailer fields after the last
        // chunk are read and discarded.
        if ("chunked".equalsIgnoreCase(req.header("transfer-encoding"))) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            while (true) {
                String sizeLine = readLine(in);
                if (sizeLine == null) {
                    throw new EOFException();
                }
                int semi = sizeLine.indexOf(';');
                int size = Integer.parseInt((semi < 0 ? sizeLine : sizeLine.substring(0, semi)).trim(), 16);
                if (size == 0) {
                    String trailer;
                    while ((trailer = readLine(in)) != null && trailer.length() > 0) {
                        // trailers are ignored
                    }
                    return body.toByteArray();
                }
                body.write(readFully(in, size));
                readLine(in); // CRLF after the chunk
            }
        }
        String length = req.header("content-length");
        if (length == null) {
            return new byte[0];
        }
        return readFully(in, Integer.parseInt(length.trim()));
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] buf = new byte[n];
        int off = 0;
        while (off < n) {
            int r = in.read(buf, off, n - off);
            if (r < 0) {
                throw new EOFException();
            }
            off += r;
        }
        return buf;
    }

    private static void write(OutputStream out, Response resp, boolean close) throws IOException {
        StringBuilder h = new StringBuilder();
        h.append("HTTP/1.1 ").append(resp.status).append(' ').append(reason(resp.status)).append("\r\n");
        if (!resp.headers.containsKey("Content-Length")) {
            h.append("Content-Length: ").append(resp.body.length).append("\r\n");
        }
        for (Map.Entry<String, String> e : resp.headers.entrySet()) {
            h.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
        if (close) {
            h.append("Connection: close\r\n");
        }
        h.append("\r\n");
        out.write(h.toString().getBytes(StandardCharsets.UTF_8));
        out.write(resp.body);
        out.flush();
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // ignore
        }
    }

    // ---------------------------------------------------- request/response

    /** An HTTP request as the handlers see it. */
    static final class Request {
        final String method;
        final String target;
        final Map<String, String> headers = new LinkedHashMap<String, String>();
        /** Decoded query parameters. */
        final Map<String, String> query = new LinkedHashMap<String, String>();
        /** The normalized repository path ("/" for /dtr and /dtr/), or null if invalid. */
        String path;
        byte[] body = new byte[0];
        String user;

        Request(String method, String target) {
            this.method = method;
            this.target = target;
        }

        String header(String lowerCaseName) {
            return headers.get(lowerCaseName);
        }

        /** Splits the target into path and query; false if it is not below /dtr. */
        boolean parseTarget() {
            String t = target;
            int scheme = t.indexOf("://");
            if (scheme > 0 && scheme < 6) {
                int slash = t.indexOf('/', scheme + 3);
                t = slash < 0 ? "/" : t.substring(slash);
            }
            int q = t.indexOf('?');
            if (q >= 0) {
                for (String pair : t.substring(q + 1).split("&")) {
                    if (pair.length() == 0) {
                        continue;
                    }
                    int eq = pair.indexOf('=');
                    String k = eq < 0 ? pair : pair.substring(0, eq);
                    String v = eq < 0 ? "" : pair.substring(eq + 1);
                    query.put(Model.decodePercent(k.replace('+', ' ')), Model.decodePercent(v.replace('+', ' ')));
                }
                t = t.substring(0, q);
            }
            String p = t.equals("/") ? Model.CONTEXT : Model.decodePercent(t); // "/": the library's pathless REPORT
            if (!(p.equals(Model.CONTEXT) || p.startsWith(Model.CONTEXT + "/"))) {
                return false;
            }
            path = Model.normalize(p.substring(Model.CONTEXT.length()));
            return true;
        }
    }

    /** An HTTP response: status, extra headers (Content-Length is added on writing) and body. */
    static final class Response {
        final int status;
        final Map<String, String> headers = new LinkedHashMap<String, String>();
        byte[] body = new byte[0];

        Response(int status) {
            this.status = status;
        }

        static Response empty(int status) {
            return new Response(status);
        }

        static Response text(int status, String text) {
            Response r = new Response(status);
            r.headers.put("Content-Type", "text/plain; charset=UTF-8");
            r.body = (text + "\n").getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Response xml(int status, Xml.Element root) {
            Response r = new Response(status);
            r.headers.put("Content-Type", "text/xml; charset=\"utf-8\"");
            r.body = Xml.toBytes(root);
            return r;
        }

        static Response bytes(int status, String contentType, byte[] body) {
            Response r = new Response(status);
            r.headers.put("Content-Type", contentType);
            r.body = body;
            return r;
        }
    }
}
