package com.sap.dtr.console.deltav;

import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.basis.xml.IXmlBuilder;
import com.sap.dtr.console.basis.xml.XmlBuilder;
import com.sap.dtr.console.namespace.PropertyName;

/**
 * MkBaselineRequest - Sends a MKBASELINE request.
 */
public class MkBaselineRequest extends HttpRequest {
  
  private final Path workspace;
  private String isn = null;
  private String comment = null;
  private String baselineID = null;
  
  /**
   * MkBaselineRequest - Creates a baseline request that also sends the given isn. Invokes 
   *                     {@link #MkBaselineRequest(Session, Path, Path)}.
   */
  public MkBaselineRequest(Session session, Path resourcePath, Path workspace, String isn) {
    // The isn is set after the base constructor; null means it is not sent.
    this(session, resourcePath, workspace);
    this.isn = isn;
  }

  /**
   * MkBaselineRequest - Creates a baseline request for the given workspace. 
   */
  public MkBaselineRequest(Session session, Path resourcePath, Path workspace) {
    super(session, "MKBASELINE", resourcePath); //$NON-NLS-1$
    this.workspace = workspace;
  }
  
  /**
   * setComment - Sets the comment dav:comment, the optional parameter. 
   */
  public void setComment(String comment) {
    this.comment = comment;
  }
  
  /**
   * setBaselineID - Sets the baseline id, sent as xcm:resourceid.
   */
  public void setBaselineID(String baselineID) {
    this.baselineID = baselineID;
  }

  /**
   * The body is rebuilt on every call, so setters used after construction still take effect.
   * Elements go in the order resourceid, workspace, isn and comment. Null optional values are
   * omitted.
   */
  protected HttpBody getBody() {
    IXmlBuilder b = XmlBuilder.create();
    b.startXml();
    b.open_XCM_mkbaseline();
    if (baselineID != null) { //xcm:resourceid - only sent when a baseline id is set
      b.openPropertyTag(PropertyName.XCM_resourceid).text(baselineID).closePropertyTag(PropertyName.XCM_resourceid);
    }
    b.openPropertyTag(PropertyName.DAV_workspace).href(getSession().createHref(workspace)).closePropertyTag(PropertyName.DAV_workspace);
    if (isn != null) {
      b.openPropertyTag(PropertyName.XCM_isn).text(isn).closePropertyTag(PropertyName.XCM_isn);
    }
    if (comment != null) {
      b.openPropertyTag(PropertyName.DAV_comment).text(comment).closePropertyTag(PropertyName.DAV_comment);
    }
    b.close_XCM_mkbaseline();
    return b.createRequestBody();
  }
}
