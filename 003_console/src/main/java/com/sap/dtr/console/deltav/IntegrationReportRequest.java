/*
 * Builds the XML body of an integration report query against the repository root: the selected
 * properties, then a where clause naming the workspace and any filters set through the
 * constructors and the released/unreleased switches. getBody reads the filter fields in a fixed
 * order and writes only those that are set, with -1 and null meaning unset. It also fills in
 * missing date bounds on the fields themselves.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.basis.xml.IXmlBuilder;
import com.sap.dtr.console.basis.xml.XmlBuilder;
import com.sap.dtr.console.namespace.PropertyName;
import com.sap.dtr.console.namespace.PropertyNamesList;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class IntegrationReportRequest extends BaseReportRequest {

  /**
   * Formats dates in GMT with the US locale, so day and month names are English whatever the
   * default locale; the initializer below sets the zone before any use.
   */
  DateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
  {
    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
  }

  /** The workspace URL */
  private final Path workspace;

  private Path[] sourceVersionSets;
  private int[] isnSet;
  /**
   * -1 marks no bound; any value from 0 up is written as a limit.
   */
  private int fromISN = -1;
  private int toISN = -1;
  private Date fromDate;
  private Date toDate;
  private Path folderPath;
  private String notIntegratedInto;
  private boolean releasedOnly = false;
  private boolean unreleasedOnly = false;

  /**
   * Leaves both ISN bounds at -1 and all other filters null, so only the workspace restricts the
   * report unless a switch is called.
   */
  public IntegrationReportRequest(Session session, Path workspace, PropertyNamesList selectedProperties) {
    super(session, Path.ROOT, selectedProperties);
    this.workspace = workspace;
  }

  public IntegrationReportRequest(Session session, Path workspace, PropertyNamesList selectedProperties, Path[] sourceVersionSets) {
    this(session, workspace, selectedProperties);
    this.sourceVersionSets = sourceVersionSets;
  }

  public IntegrationReportRequest(Session session, Path workspace, PropertyNamesList selectedProperties, int[] isnSet) {
    this(session, workspace, selectedProperties);
    this.isnSet = isnSet;
  }

  /**
   * Passing -1 for an ISN bound or null for any other filter leaves that filter out of the body.
   */
  public IntegrationReportRequest(Session session, Path workspace, int fromISN, int toISN,
      Date fromDate, Date toDate, String notIntegratedInto, Path folderPath, 
      PropertyNamesList selectedProperties, Path[] sourceVersionSets, int[] isnSet) {
    super(session, Path.ROOT, selectedProperties);
    this.workspace = workspace;
    this.fromISN = fromISN;
    this.toISN = toISN;
    this.fromDate = fromDate;
    this.toDate = toDate;
    this.notIntegratedInto = notIntegratedInto;
    this.folderPath = folderPath;
    this.sourceVersionSets = sourceVersionSets;
    this.isnSet = isnSet;
  }

  /**
   * The two consolidation switches are exclusive and the last one called decides; with neither, no
   * consolidation element is written.
   */
  public void releasedOnly(){
    releasedOnly = true;
    unreleasedOnly = false;
  }

  public void unreleasedOnly() {
    unreleasedOnly = true;
    releasedOnly = false;
  }

  protected HttpBody getBody() {
    IXmlBuilder b = XmlBuilder.create();
    b.startXml()
     .open_XCM_integration_report()
     .open_XCM_select()
     .emptyExpandedPropertyTags(selectedProperties)
     .close_XCM_select()
     .open_XCM_where()
     .openPropertyTag(PropertyName.DAV_workspace)
     .href(getSession().createHref(workspace))
     .closePropertyTag(PropertyName.DAV_workspace);

    // Records whether any version-set, ISN or date filter was written.
    boolean set = false;

    // Version sets take precedence: when both are given, the ISN set is ignored.
    if (sourceVersionSets != null) {
      set = true;
      b.open_DAV_activity_set();
      for (int i=0; i<sourceVersionSets.length; i++){
        b.href(getSession().createHref(sourceVersionSets[i]));
      }
      b.close_DAV_activity_set();
    }
    else if (isnSet != null) {
      set = true;
      b.open_XCM_isn_set();
      for (int i=0; i<isnSet.length; i++){
        b.open_XCM_isn()
         .text(Integer.toString(isnSet[i]))
         .close_XCM_isn();
      }
      b.close_XCM_isn_set();
    }
    // A one-sided range is allowed; for example fromISN 5 with toISN -1 writes only a from element
    // of 5.
    if (fromISN > -1 || toISN > -1) {
      set = true;
      b.open_XCM_isn_range();
      if (fromISN > -1){
        b.open_XCM_from()
         .text(Integer.toString(fromISN))
         .close_XCM_from();
      }
      if (toISN > -1) {
        b.open_XCM_to()
         .text(Integer.toString(toISN))
         .close_XCM_to();
      }
      b.close_XCM_isn_range();
    }

    // A missing bound is filled in: from becomes the epoch and to the current time when the body
    // is built; because the fields are overwritten, a later call reuses that stored time.
    if (fromDate != null || toDate != null) {
      set = true;
      if (fromDate == null) {
        fromDate = new Date(0);
      }
      if (toDate == null) {
        toDate = new Date();
      }
      b.open_XCM_integration_date();
      if (fromDate != null) {
        b.open_XCM_from()
         .text(sdf.format(fromDate))
         .close_XCM_from();
      }
      if (toDate != null) {
        b.open_XCM_to()
         .text(sdf.format(toDate))
         .close_XCM_to();
      }
      b.close_XCM_integration_date();
    }
    // With no version-set, ISN or date filter, an empty isn-range element is sent in their place.
    if (!set) b.empty_XCM_isn_range();

    if (notIntegratedInto != null) {
      b.open_XCM_not_integrated_in_ws()
       .text(notIntegratedInto)
       .close_XCM_not_integrated_in_ws();
    }
    if (folderPath != null) {
      b.open_XCM_folder_path()
       .text(folderPath.toString())
       .close_XCM_folder_path();
    }
    // include selects released changes only, exclude unreleased ones only.
    if (releasedOnly) {
      b.open_XCM_consolidation()
       .text("include")
       .close_XCM_consolidation();
    } else if (unreleasedOnly) {
      b.open_XCM_consolidation()
       .text("exclude")
       .close_XCM_consolidation();
    }
    b.close_XCM_where()
     .close_XCM_integration_report();

    return b.createRequestBody();
  }

}
