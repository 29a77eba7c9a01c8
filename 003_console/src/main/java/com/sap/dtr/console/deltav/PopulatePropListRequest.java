/*
 * Builds the XML body of a POPULATEPROPLIST request against a propagation list. writeXml wraps an
 * add, replace or remove element, chosen by the operation text ignoring case, around optional
 * include and exclude path sets; add and replace then carry either an integration sequence range
 * or an empty integration-date element.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.basis.xml.IXmlBuilder;

/**
 * DeltaV hyper text transfer protocol extension request: POPULATEPROPLIST
 */
public class PopulatePropListRequest extends HttpXmlRequest {

  private final String[] include;
  private final String[] exclude;
  private String operation;
  /**
   * -1 means the bound is not set; the shorter constructor leaves both unset.
   */
  private int minIsn;
  private int maxIsn;
  
  public PopulatePropListRequest(
      Session session,
      Path propagationList,
      String operation,
      String[] include,
      String[] exclude) {
    this(session, propagationList, operation, include, exclude, -1, -1);
  }
  
  public PopulatePropListRequest(
      Session session,
      Path propagationList,
      String operation,
      String[] include,
      String[] exclude,
      int minIsn,
      int maxIsn) {
    super(session, "POPULATEPROPLIST", propagationList);
    this.include = include;
    this.exclude = exclude;
    this.operation = operation;
    this.minIsn = minIsn;
    this.maxIsn = maxIsn;
  }
  
  
  protected void writeXml(IXmlBuilder b) {
    b.open_XCM_populateproplist();
    if (operation.equalsIgnoreCase("add")) {
      b.open_XCM_add();
      handleIncludeExcludePathSet(b);
      if (!handleIsnRange(b)) {
        b.empty_XCM_integration_date();
      }
      b.close_XCM_add();
    } else if (operation.equalsIgnoreCase("replace")) {
      b.open_XCM_replace();
      handleIncludeExcludePathSet(b);
      if (!handleIsnRange(b)) {
        b.empty_XCM_integration_date();
      }
      b.close_XCM_replace();
    } else if (operation.equalsIgnoreCase("remove")) {
      b.open_XCM_remove();
      handleIncludeExcludePathSet(b);
      // remove always sends the integration-date element and ignores minIsn and maxIsn.
      b.empty_XCM_integration_date();
      b.close_XCM_remove();
    }
    // Any other operation text produces an empty populateproplist element.
    b.close_XCM_populateproplist();
  }

  private void handleIncludeExcludePathSet(IXmlBuilder b) {
    // Null or empty arrays leave out their path-set element.
    if (include != null && include.length > 0) {
      b.open_XCM_path_set();
      handlePathSet(b, include);
      b.close_XCM_path_set();
    }
    if (exclude != null && exclude.length > 0) {
      b.open_XCM_exclude_path_set();
      handlePathSet(b, exclude);
      b.close_XCM_exclude_path_set();
    }
  }

  private boolean handleIsnRange(IXmlBuilder b) {
    // Returns false only when both bounds are -1, so the caller adds the integration date instead.
    // Example: minIsn 5 and maxIsn -1 give a range with from 5 and no to.
    if (minIsn == -1 && maxIsn == -1) {
      return false;
    } else {
      b.open_XCM_integration_sequence_range();
      if (minIsn != -1) {
        b.open_XCM_from().text(Integer.toString(minIsn)).close_XCM_from();
      }
      if (maxIsn != -1) {
        b.open_XCM_to().text(Integer.toString(maxIsn)).close_XCM_to();
      }
      b.close_XCM_integration_sequence_range();
      return true;
    }
  }

  private void handlePathSet(IXmlBuilder b, String[] paths) {
    for (int i = 0; i < paths.length; i++) {
      b.open_XCM_path().text(paths[i]).close_XCM_path();
    }
  }

}
