/*
 * Builds a MOVE request for a resource path, adding Depth, Destination and Overwrite headers to
 * it.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.basis.Path;

/**
 * DeltaV hyper text transfer protocol extension request: MOVE
 */
public class MoveRequest extends HttpRequest {

  private String destination;
  private boolean overwrite;

  public MoveRequest(Session session, Path resourcePath, Path destination, boolean overwrite) {
    super(session, "MOVE", resourcePath);
    // The destination is stored as its Path string, which is sent unchanged as the Destination
    // header; overwrite goes out as T or F.
    this.destination = destination.toString();
    this.overwrite = overwrite;
  }

  protected void getRequestSpecificHeaders(HttpHeaders headers) {
    headers.add(new HttpHeader("Depth", "infinite"));
    headers.add(new HttpHeader("Destination", destination));
    headers.add(new HttpHeader("Overwrite", overwrite ? "T":"F"));
  }
}
