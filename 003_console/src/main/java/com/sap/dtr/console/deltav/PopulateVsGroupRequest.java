/*
 * Builds the XML body of a POPULATEVSGROUP request: a populatevsgroup element holding an element
 * set with one href per given path, each made by the session.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.basis.xml.IXmlBuilder;

public class PopulateVsGroupRequest extends HttpXmlRequest {

  private final Path[] elements;
  
  public PopulateVsGroupRequest(
      Session session,
      Path path,
      Path[] elements) {
    super(session, "POPULATEVSGROUP", path);
    this.elements = elements;
  }

  protected void writeXml(IXmlBuilder b) {
    b.open_XCM_populatevsgroup();
    // A null or empty array omits the element set entirely.
    if (elements != null && elements.length > 0) {
      b.open_XCM_element_set();
      for (int i = 0; i < elements.length; i++) {
        b.href(getSession().createHref(elements[i]));
      }
      b.close_XCM_element_set();
    }
    b.close_XCM_populatevsgroup();
  }
  
}
