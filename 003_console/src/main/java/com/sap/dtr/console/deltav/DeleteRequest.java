/*
 * Builds an HTTP DELETE request for one resource path, without body.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.basis.Path;

public class DeleteRequest extends HttpRequest
{
  public DeleteRequest(Session session, Path resourcePath)
  {
    super(session, "DELETE", resourcePath);
  }
}
