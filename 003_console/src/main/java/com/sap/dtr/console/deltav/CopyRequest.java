/*
 * Builds a COPY request from the source path. The Depth header is passed through as given, and the
 * Destination header holds the href the session builds for the destination path.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.basis.Path;

public class CopyRequest extends HttpRequest {
    private final Path destination;
    private final String depth;

    public CopyRequest(Session session, Path source, Path destination, String depth) {
        super(session, "COPY", source);
        this.destination = destination;
        this.depth = depth;
    }

    protected void getRequestSpecificHeaders(HttpHeaders headers) {
        headers.add(new HttpHeader("Depth", depth));
        headers.add(new HttpHeader("Destination", getSession().createHref(destination).toString()));
    }
}
