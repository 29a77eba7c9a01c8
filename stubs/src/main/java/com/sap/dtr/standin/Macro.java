package com.sap.dtr.standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sap.dtr.standin.DtrStandIn.Request;
import com.sap.dtr.standin.DtrStandIn.Response;
import com.sap.dtr.standin.Xml.Element;

/**
 * MACRO (dtr-wire.md §3.8): a multipart/related body of a root part with the options, then
 * transactions ("t..." parts), each followed by its requests ("c..." parts, with a
 * Request-Line). The requests run in order; the reply is multipart with the same boundary:
 * each request's response, then its transaction's status, 200 or 418 when one of its requests
 * failed. The rest of a failed transaction is skipped, and with XCM:execution
 * stop-on-failure all that follows it. Requests that ran are not undone. The protocol library
 * also gets a last part "macro-status": the first error, and the execution times when asked.
 */
final class Macro {

    private static final byte[] CRLF = {'\r', '\n'};

    private final Dav dav;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private String boundary = "macro-part";

    Macro(Dav dav) {
        this.dav = dav;
    }

    /** A part of the request body: lower-cased header names, and the body. */
    private static final class Part {
        final Map<String, String> headers = new LinkedHashMap<String, String>();
        byte[] body = new byte[0];
    }

    Response handle(Request req) {
        String type = req.header("content-type");
        if (type != null && type.contains("boundary=")) {
            boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
        }
        boolean stopOnFailure = false;
        boolean halted = false;
        String transaction = null;
        boolean failed = false;
        boolean times = false;
        long start = System.currentTimeMillis();
        Element status = new Element(Xml.XCM, "macro-status");
        for (Part part : parse(req.body)) {
            String id = part.headers.get("content-id");
            if ("root".equals(id)) {
                Element options = Xml.parse(part.body);
                Element execution = options == null ? null : options.first(Xml.XCM, "execution");
                stopOnFailure = execution != null && (execution.text().trim().equals("stop-on-failure")
                        || execution.first(Xml.XCM, "stop-on-failure") != null);
                times = options != null && options.first(Xml.XCM, "include-execution-times") != null;
            } else if (id != null && id.startsWith("t")) {
                halted |= endTransaction(transaction, failed) && stopOnFailure;
                transaction = halted ? null : id;
                failed = false;
            } else if (id != null && transaction != null && !failed) {
                long begin = System.currentTimeMillis();
                Response r = run(part, req);
                write(id, r.status + " " + DtrStandIn.reason(r.status), r.headers, r.body);
                failed = r.status >= 300;
                if (times) {
                    executionTime(status, id, begin);
                }
                if (failed && status.first(Xml.XCM, "macro-error") == null) {
                    status.child(Xml.XCM, "macro-error").text(transaction + " failed at " + id + ": " + r.status + " "
                            + DtrStandIn.reason(r.status));
                }
            }
        }
        endTransaction(transaction, failed);
        if (Library.sent(req)) { // the library reads the execution times and the first error from it
            if (times) {
                executionTime(status, "macro", start);
            }
            Map<String, String> xml = new LinkedHashMap<String, String>();
            xml.put("Content-Type", "text/xml; charset=\"utf-8\"");
            write("macro-status", "200 OK", xml, Xml.toBytes(status));
        }
        out.write(("--" + boundary + "--").getBytes(StandardCharsets.US_ASCII), 0, boundary.length() + 4);
        return Response.bytes(200, "multipart/related; boundary=" + boundary, out.toByteArray());
    }

    private static void executionTime(Element status, String id, long begin) {
        status.child(Xml.XCM, "execution-time").attribute("content-id", id)
                .attribute("duration", Long.toString(System.currentTimeMillis() - begin));
    }

    /** Writes the transaction's status part, if one was open; returns whether it failed. */
    private boolean endTransaction(String transaction, boolean failed) {
        if (transaction != null) {
            write(transaction, failed ? "418 Transaction Failed" : "200 OK", new LinkedHashMap<String, String>(), new byte[0]);
        }
        return transaction != null && failed;
    }

    private Response run(Part part, Request outer) {
        String[] line = String.valueOf(part.headers.get("request-line")).split(" ");
        Request sub = new Request(line[0], line.length > 1 ? line[1] : "");
        sub.headers.putAll(part.headers);
        sub.body = part.body;
        sub.user = outer.user;
        if (outer.header("fusion-aware") != null) {
            sub.headers.put("fusion-aware", ""); // the console's parts: answered as the console's
        }
        if (!sub.parseTarget() || sub.path == null) {
            return Response.text(400, "bad Request-Line: " + part.headers.get("request-line"));
        }
        try {
            return dav.handle(sub);
        } catch (Dav.HttpError e) {
            return e.response;
        }
    }

    private void write(String id, String statusLine, Map<String, String> headers, byte[] body) {
        StringBuilder h = new StringBuilder("--").append(boundary).append("\r\n");
        h.append("Content-ID: ").append(id).append("\r\n");
        h.append("Status-Line: ").append(statusLine).append("\r\n");
        if (!headers.containsKey("Content-Type")) {
            h.append("Content-Type: text/plain\r\n");
        }
        for (Map.Entry<String, String> e : headers.entrySet()) {
            h.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
        h.append("Content-Length: ").append(body.length).append("\r\n\r\n");
        byte[] head = h.toString().getBytes(StandardCharsets.UTF_8);
        out.write(head, 0, head.length);
        out.write(body, 0, body.length);
        out.write(CRLF, 0, 2);
    }

    /** The parts between the boundary lines; a part's body is framed by its Content-Length. */
    private List<Part> parse(byte[] body) {
        List<Part> parts = new ArrayList<Part>();
        int[] pos = {0};
        String line;
        while ((line = readLine(body, pos)) != null && !line.equals("--" + boundary + "--")) {
            if (!line.equals("--" + boundary)) {
                continue; // the CRLF after a part body, or a preamble
            }
            Part part = new Part();
            while ((line = readLine(body, pos)) != null && line.length() > 0) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    part.headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
            }
            String length = part.headers.get("content-length");
            int n = length == null ? 0 : Math.min(Integer.parseInt(length), body.length - pos[0]);
            part.body = Arrays.copyOfRange(body, pos[0], pos[0] + n);
            pos[0] += n;
            parts.add(part);
        }
        return parts;
    }

    private static String readLine(byte[] b, int[] pos) {
        if (pos[0] >= b.length) {
            return null;
        }
        int start = pos[0];
        while (pos[0] < b.length && b[pos[0]] != '\n') {
            pos[0]++;
        }
        int end = pos[0] > start && b[pos[0] - 1] == '\r' ? pos[0] - 1 : pos[0];
        pos[0]++;
        return new String(b, start, end - start, StandardCharsets.UTF_8);
    }
}
