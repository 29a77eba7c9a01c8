/*
 * Response for an HTTP 500 status that adds no state and, when processed, dispatches itself to the
 * processor's internal-server-error handler.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.IResponseProcessor;

import java.io.InputStream;

public class InternalServerErrorResponse extends HttpResponse {

  protected InternalServerErrorResponse(ResponseStatus status, HttpHeaders headers, InputStream responseBody, HttpRequest request) {
    super(status, headers, responseBody, request);
  }

  /** ${@inheritDoc} */
  public void process(IResponseProcessor processor) {
    processor.process_500_InternalServerError(this);
  }

}
