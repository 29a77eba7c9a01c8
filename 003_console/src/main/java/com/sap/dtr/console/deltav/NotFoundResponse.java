/*
 * Represents a 404 Not Found response; its only behavior is process, which calls the processor's
 * 404 handler with this response.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.IResponseProcessor;

import java.io.InputStream;

/**
 * DeltaV hyper text transfer protocol response: 404 Not Found
 */
public class NotFoundResponse extends HttpResponse {

  protected NotFoundResponse(
      ResponseStatus status,
      HttpHeaders headers,
      InputStream responseBody,
      HttpRequest request) {
    super(status, headers, responseBody, request);
  }
   
  public void process(IResponseProcessor processor) {
    processor.process_404_NotFound(this);
  }
}
