/*
 * Issues a DeltaV MKWORKSPACE request for the given resource path.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.basis.Path;

public class MkWorkspaceRequest extends HttpRequest {
  
  public MkWorkspaceRequest(Session session, Path resourcePath) {
    super(session, "MKWORKSPACE", resourcePath);  //$NON-NLS-1$
  }
}
