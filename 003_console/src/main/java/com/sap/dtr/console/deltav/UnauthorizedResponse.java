/*
 * Response type for status 401: process hands the response to the processor's unauthorized
 * callback, so a caller handles it by overriding that single method.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.IResponseProcessor;

import java.io.InputStream;

public class UnauthorizedResponse extends HttpResponse {

    protected UnauthorizedResponse(ResponseStatus status, HttpHeaders headers,
            InputStream responseBody, HttpRequest request) {

        super(status, headers, responseBody, request);
    }

    /**
     * @see com.sap.dtr.console.deltav.HttpResponse#process(IResponseProcessor)
     */
    public void process(IResponseProcessor processor) {
        processor.process_401_Unauthorized(this);
    }

}
