/*
 * Issues an MKFUSION request against the given fusion path.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.basis.Path;

public class MkFusionRequest extends HttpRequest {
  
  public MkFusionRequest(Session session, Path fusion) {
    super(session, "MKFUSION", fusion); //$NON-NLS-1$
  }
}
