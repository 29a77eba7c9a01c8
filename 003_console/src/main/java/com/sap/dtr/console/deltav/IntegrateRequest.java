package com.sap.dtr.console.deltav;

import com.sap.dtr.console.basis.DateUtil;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.basis.xml.IXmlBuilder;

import java.text.DateFormat;
import java.util.Date;

/** A request to the XCM server to perform integration. */
public class IntegrateRequest extends HttpXmlRequest {

  private final Path source;
  private final String policy;
  private final Date date;
  private final boolean testintegrate;

  /** @param session the session
   * @param source the source version set location
   * @param target the target workspace location
   * @param policy the integration policy, can be null
   * @param date the integration date, can be null
   */
  public IntegrateRequest(Session session, Path source, Path target, String policy, Date date) {
    super(session, "INTEGRATE", target);
    this.source = source;
    this.policy = policy;
    this.date = date;
    this.testintegrate = false;
  }

  public IntegrateRequest(Session session, Path source, Path target, String policy, Date date, boolean testintegrate) {
    super(session, "INTEGRATE", target);
    this.source = source;
    this.policy = policy;
    this.date = date;
    this.testintegrate = testintegrate;
  }
  
  /** ${@inheritDoc} */
  protected void writeXml(IXmlBuilder b) {
    // The source href is always written, while the options element is emitted only when at least
    // one option is set, so a plain request has no empty options block.
    b.open_XCM_integrate()
     .open_XCM_source()
     .href(getSession().createHref(source))
     .close_XCM_source();
     
    if (policy != null || date != null || testintegrate) {
      b.open_XCM_options();
      if (policy != null) {
        // The policy is matched case-insensitively, and "integrate" and "force" both select
        // force-integrate; any other value adds nothing inside the options.
        if (policy.equalsIgnoreCase("keep")) {
          b.empty_XCM_keep_workspace_version();
        }
        else if (policy.equalsIgnoreCase("integrate") ||
                 policy.equalsIgnoreCase("force")) {
          b.empty_XCM_force_integrate_version();
        }
      }
      if (date != null) {
        // The date is written in the HTTP date format that DateUtil provides.
        DateFormat df = DateUtil.createHttpDateFormatter();
        b.open_XCM_enforced_integration_date()
         .text(df.format(date))
         .close_XCM_enforced_integration_date();
      }
      // A test integration only asks for a preview.
      if(testintegrate) b.empty_XCM_preview_only();
      b.close_XCM_options();
    }
    b.close_XCM_integrate();
  }

}
