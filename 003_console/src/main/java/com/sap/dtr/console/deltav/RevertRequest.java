/*
 * Sends a REVERT request for a resource path, adding a Depth header only when a depth was given.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.basis.Path;

public class RevertRequest extends HttpRequest {

    private final String depth;

    public RevertRequest(Session session, Path resourcePath, String depth) {
        super(session, "REVERT", resourcePath);
        this.depth = depth;
    }

    protected void getRequestSpecificHeaders(HttpHeaders headers) {
        if (depth != null)
            headers.add(new HttpHeader("Depth", depth));
    }
}
