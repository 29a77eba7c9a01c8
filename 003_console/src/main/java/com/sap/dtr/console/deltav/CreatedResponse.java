/*
 * Represents a 201 response; processing hands it to the processor's process_201_Created callback,
 * with no body parsing of its own.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.IResponseProcessor;

import java.io.InputStream;

public class CreatedResponse extends HttpResponse{

    protected CreatedResponse(ResponseStatus status, HttpHeaders headers, InputStream responseBody, HttpRequest request) {
        super(status, headers, responseBody, request);
    }

    public void process(IResponseProcessor processor) {
        processor.process_201_Created(this);
    }
}
