/*
 * Represents a 409 response and dispatches it to process_409_Conflict. The precondition and
 * message are parsed lazily from the body on the first getter call, and the result is kept for
 * later calls.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.IResponseProcessor;
import com.sap.dtr.console.namespace.Precondition;

import java.io.InputStream;

public class ConflictResponse extends HttpResponse {
    private boolean responseBodyParsed;
    private Precondition precondition;
    private String message;

    protected ConflictResponse(ResponseStatus status, HttpHeaders headers, InputStream responseBody, HttpRequest request) {
        super(status, headers, responseBody, request);
    }

    public void process(IResponseProcessor processor) {
        processor.process_409_Conflict(this);
    }

    public Precondition getPrecondition() {
        parseResponseBody();
        return precondition;
    }

    public String getMessage() {
        parseResponseBody();
        return message;
    }

    private void parseResponseBody() {
        // Guards against reading the response body stream a second time.
        if (responseBodyParsed) {
            return;
        }
        PreconditionFailedResponseParser parser = new PreconditionFailedResponseParser();
        parser.parse(responseBody);
        // Set only after the parse returns, so if parsing throws, the next getter call parses
        // again.
        responseBodyParsed = true;
        precondition = parser.getPrecondition();
        message = parser.getMessage();
    }
}
