/*
 * Builds a plain GET request for one resource path, without body.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.basis.Path;

public class GetRequest extends HttpRequest
{
  public GetRequest(Session session, Path resourcePath)
  {
    super(session, "GET", resourcePath);
  }
}
