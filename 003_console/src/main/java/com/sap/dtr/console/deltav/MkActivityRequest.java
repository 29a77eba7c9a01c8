/*
 * Issues an HTTP MKACTIVITY request for the given resource path.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.basis.Path;

public class MkActivityRequest extends HttpRequest {
  
  public MkActivityRequest(Session session, Path resourcePath) {
    super(session, "MKACTIVITY", resourcePath); //$NON-NLS-1$
  }
}
