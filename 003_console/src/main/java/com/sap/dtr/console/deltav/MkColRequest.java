/*
 * Issues a WebDAV MKCOL request, creating a collection at the given path.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.basis.Path;

public class MkColRequest extends HttpRequest {
  
  public MkColRequest(Session session, Path resourcePath) {
    super(session, "MKCOL", resourcePath); //$NON-NLS-1$
  }

}
