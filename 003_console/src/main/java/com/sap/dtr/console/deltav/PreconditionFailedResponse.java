/*
 * Represents a 412 Precondition Failed response; process sends it to the processor's 412 handler,
 * and getPrecondition parses the response body with a new PreconditionFailedResponseParser and
 * returns the precondition that parser found.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.IResponseProcessor;
import com.sap.dtr.console.namespace.Precondition;

import java.io.InputStream;

/**
 * DeltaV hyper text transfer protocol response: 412 Precondition Failed
 */
public class PreconditionFailedResponse extends HttpResponse {

  protected PreconditionFailedResponse(
      ResponseStatus status,
      HttpHeaders headers,
      InputStream responseBody,
      HttpRequest request) {
    super(status, headers, responseBody, request);
  }

  public void process(IResponseProcessor processor) {
    processor.process_412_PreconditionFailed(this);
  }

  public Precondition getPrecondition() {
    PreconditionFailedResponseParser parser = new PreconditionFailedResponseParser();
    parser.parse(responseBody);
    return parser.getPrecondition();
  }
}
