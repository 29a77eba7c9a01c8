/*
 * Represents a 200 OK response; its only behavior is process, which calls the processor's 200
 * handler with this response.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.IResponseProcessor;

import java.io.InputStream;

/**
 * DeltaV hyper text transfer protocol response: 200 OK
 */
public class OkResponse extends HttpResponse {

  protected OkResponse(
      ResponseStatus status,
      HttpHeaders headers,
      InputStream responseBody,
      HttpRequest request) {
    super(status, headers, responseBody, request);
  }
   
  public void process(IResponseProcessor processor) {
    processor.process_200_Ok(this);
  }
}
