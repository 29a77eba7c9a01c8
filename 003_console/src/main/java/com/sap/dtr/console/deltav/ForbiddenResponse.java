/*
 * Represents a 403 reply: it dispatches to the processor's forbidden handler and can parse its
 * body for a precondition.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.IResponseProcessor;
import com.sap.dtr.console.namespace.Precondition;

import java.io.InputStream;

public class ForbiddenResponse extends HttpResponse
{

  protected ForbiddenResponse(ResponseStatus status, HttpHeaders headers, InputStream responseBody, HttpRequest request)
  {
    super(status, headers, responseBody, request);
  }
  
  public void process(IResponseProcessor processor)
  {
    processor.process_403_Forbidden(this);
  }

  /**
   * Builds a fresh parser on each call over the same body stream, which is never reset here, so a
   * second call reads from wherever the first stopped.
   */
  public Precondition getPrecondition()
  {
    // parse body to gather precondition information
    PreconditionFailedResponseParser parser =
      new PreconditionFailedResponseParser();
    parser.parse(responseBody);
    return parser.getPrecondition();
  }

}
