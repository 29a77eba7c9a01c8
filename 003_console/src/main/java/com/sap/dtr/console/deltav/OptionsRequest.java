package com.sap.dtr.console.deltav;

import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.basis.xml.IXmlBuilder;

/**
 * DeltaV hyper text transfer protocol extension request: OPTIONS
 */
public class OptionsRequest extends HttpXmlRequest {

  private final boolean all; // request all supported functionality
  
  public OptionsRequest(Session session, boolean all) {
    super(session, "OPTIONS", Path.ROOT);
    this.all = all;
  }

   
  /**
   * Without all, the body is an empty options element. With all, it also asks for the workspace,
   * activity, version history and functionality sets.
   */
  protected void writeXml(IXmlBuilder b) {
    b.open_DAV_options();
    if (all) {
      b // ask for all supported functionality
        .empty_DAV_workspace_collection_set()
        .empty_DAV_activity_collection_set()
        .empty_DAV_version_history_collection_set()
        .empty_XCM_functionality_set();
    }
    b.close_DAV_options();
  }

  
}
