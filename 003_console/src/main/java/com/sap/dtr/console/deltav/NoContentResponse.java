/*
 * Represents a 204 No Content response; its only behavior is process, which calls the processor's
 * 204 handler with this response.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.IResponseProcessor;

import java.io.InputStream;

/**
 * DeltaV hyper text transfer protocol response: 204 No Content
 */
public class NoContentResponse extends HttpResponse {

  protected NoContentResponse(
      ResponseStatus status,
      HttpHeaders headers,
      InputStream responseBody,
      HttpRequest request) {
    super(status, headers, responseBody, request);
  }
   
  public void process(IResponseProcessor processor) {
    processor.process_204_NoContent(this);
  }
}
