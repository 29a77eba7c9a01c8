/*
 * Builds the XML body of a MKPROPAGATIONLIST request for a propagation list tied to a workspace.
 * When populate is set, it also describes what to add: optional include and exclude path sets,
 * plus either an integration sequence range or an integration-date marker.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.basis.xml.IXmlBuilder;
import com.sap.dtr.console.namespace.PropertyName;

public class MkPropagationListRequest extends HttpXmlRequest {
  
  private final Path workspace;
  private final boolean populate;
  private final String[] include;
  private final String[] exclude;
  /**
   * A value of -1 leaves that bound out of the range.
   */
  private int minIsn;
  private int maxIsn;
  
  public MkPropagationListRequest(Session session, Path propagationList, Path workspace, boolean populate, 
      String[] include, String[] exclude, int minIsn, int maxIsn) {
    super(session, "MKPROPAGATIONLIST", propagationList); //$NON-NLS-1$
    this.workspace = workspace;
    this.populate = populate;
    this.include = include;
    this.exclude = exclude;
    this.minIsn = minIsn;
    this.maxIsn = maxIsn;
  }

  protected void writeXml(IXmlBuilder b) {
    b.open_XCM_mkpropagationlist().openPropertyTag(PropertyName.DAV_workspace).href(getSession().createHref(workspace)).closePropertyTag(PropertyName.DAV_workspace);
    // Without populate, only the workspace href is sent and the include, exclude and ISN values
    // are ignored.
    if (populate) {
      b.open_XCM_populateproplist().open_XCM_add();
      // A null or empty array omits the whole set element.
      if (include != null && include.length > 0) {
        b.open_XCM_path_set();
        for (int i = 0; i < include.length; i++)
          b.open_XCM_path().text(include[i]).close_XCM_path();
        b.close_XCM_path_set();
      }
      if (exclude != null && exclude.length > 0) {
        b.open_XCM_exclude_path_set();
        for (int i = 0; i < exclude.length; i++)
          b.open_XCM_path().text(exclude[i]).close_XCM_path();
        b.close_XCM_exclude_path_set();
      }
      // When both bounds are negative, integration-date replaces the range; otherwise only -1
      // drops a bound, e.g. min -1 and max 40 give a range with just to 40.
      if (minIsn < 0 && maxIsn < 0)  {
        b.empty_XCM_integration_date();
      } else {
        b.open_XCM_integration_sequence_range();
        if (minIsn != -1) {
          b.open_XCM_from().text(Integer.toString(minIsn)).close_XCM_from();
        }
        if (maxIsn != -1) {
          b.open_XCM_to().text(Integer.toString(maxIsn)).close_XCM_to();
        }
        b.close_XCM_integration_sequence_range();
      }
      b.close_XCM_add();
      b.close_XCM_populateproplist();
    }
    b.close_XCM_mkpropagationlist();
  }
}
