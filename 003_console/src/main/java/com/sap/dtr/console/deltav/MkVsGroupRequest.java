/*
 * Builds the XML body of a MKVSGROUP request for a version-set group at the given path. State,
 * type and external state are always written; the display name, element hrefs and base version set
 * are added only when present.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.basis.xml.IXmlBuilder;

public class MkVsGroupRequest extends HttpXmlRequest {
  
  private final String type;
  private final String externalState;
  private final String state;
  private final String displayName;
  private final Path baseVersionSet;
  private final Path[] elements;
  
  public MkVsGroupRequest(Session session, Path path, 
      String type, String externalState, String state, String displayName, Path baseVersionSet, Path[] elements) {
    super(session, "MKVSGROUP", path); //$NON-NLS-1$
    this.type = type;
    this.externalState = externalState;
    this.state = state;
    this.displayName = displayName;
    this.baseVersionSet = baseVersionSet;
    this.elements = elements;
  }
  
  protected void writeXml(IXmlBuilder b) {
      // State, type and external state are written in this order, each as the text of its own
      // element.
      b.open_XCM_mkvsgroup()
        .open_XCM_group_state().text(state).close_XCM_group_state()
        .open_XCM_group_type().text(type).close_XCM_group_type()
        .open_XCM_group_external_state().text(externalState).close_XCM_group_external_state();
        if (displayName != null) {
          b.open_DAV_displayname().text(displayName).close_DAV_displayname();
        }
        // Each element path becomes an href inside element-set; a null or empty array omits the
        // set.
        if (elements != null && elements.length > 0) {
          b.open_XCM_element_set();
          for (int i = 0; i < elements.length; i++) {
            b.href(getSession().createHref(elements[i]));
          }
          b.close_XCM_element_set();
        }
        // Written as a single href inside base-version-set, only when a base is given.
        if (baseVersionSet != null) {
          b.open_XCM_base_version_set().href(getSession().createHref(baseVersionSet)).close_XCM_base_version_set();
        }
      b.close_XCM_mkvsgroup();
  }
}
