/*
 * Response type for status 418 transaction failures: process hands the response to the processor's
 * matching callback, so a caller handles it by overriding that one method.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.IResponseProcessor;

import java.io.InputStream;

public class TransactionFailedResponse extends HttpResponse {

    protected TransactionFailedResponse(ResponseStatus status, HttpHeaders headers,
            InputStream responseBody, HttpRequest request) {

        super(status, headers, responseBody, request);
    }

    /**
     * @see com.sap.dtr.console.deltav.HttpResponse#process(IResponseProcessor)
     */
    public void process(IResponseProcessor processor) {
        processor.process_418_TransactionFailed(this);
    }
}
