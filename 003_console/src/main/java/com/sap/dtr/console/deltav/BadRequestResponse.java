/*
 * Represents an HTTP 400 response; process hands it to the processor's bad-request handler, so
 * callers react by response type instead of checking status codes.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.IResponseProcessor;

import java.io.InputStream;

public class BadRequestResponse extends HttpResponse {
    protected BadRequestResponse(ResponseStatus status, HttpHeaders headers,
            InputStream responseBody, HttpRequest request) {
        super(status, headers, responseBody, request);
    }

    public void process(IResponseProcessor processor) {
        processor.process_400_BadRequest(this);
    }

}
