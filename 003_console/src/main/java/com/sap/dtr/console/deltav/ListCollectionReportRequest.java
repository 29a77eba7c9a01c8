/*
 * Builds a list-collection report for one collection with Depth infinity, asking for the selected
 * properties plus an end marker. An optional ISN and sync timestamp are attached to the item, and
 * when no ISN is given deleted entries are hidden.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.basis.xml.IXmlBuilder;
import com.sap.dtr.console.basis.xml.XmlBuilder;
import com.sap.dtr.console.namespace.PropertyNamesList;

public class ListCollectionReportRequest extends BaseReportRequest {

  /** The collection URL */
  private final Path resourcePath;
  
  /**
   * Null when built without an ISN; this also decides whether hide-deleted is requested.
   */
  private Integer isn;
  private Long toTimestamp;

  public ListCollectionReportRequest(Session session, Path resourcePath, PropertyNamesList selectedProperties,
                                     Long toTimestamp /* may be null */) {
    super(session, Path.ROOT, selectedProperties);
    this.resourcePath = resourcePath;
    this.toTimestamp = toTimestamp;
  }
  
  public ListCollectionReportRequest(Session session, Path resourcePath, PropertyNamesList selectedProperties,
      int isn, Long toTimestamp) {
  this(session, resourcePath, selectedProperties, toTimestamp);
  this.isn = new Integer(isn);
  }
  
  /** ${@inheritDoc} */
  protected void getRequestSpecificHeaders(HttpHeaders headers) {
    headers.add(new HttpHeader("Depth", "infinity"));
  }

  /** ${@inheritDoc} */
  protected HttpBody getBody() {
    IXmlBuilder b = XmlBuilder.create();
    b.startXml();
    b.open_XCM_list_collection()
      .open_XCM_select()
        .open_DAV_prop()
        .emptyPropertyTags(selectedProperties)
        .close_DAV_prop()
      .close_XCM_select()
     .open_XCM_return()
      .empty_XCM_end_marker();
     // Only the ISN-less constructor requests hiding deleted entries; an ISN of 0 or less still
     // suppresses it.
     if (isn == null) {
       b.empty_XCM_hide_deleted();
     }
   b.close_XCM_return()
    .open_XCM_for()
     .open_XCM_item()
      .href(getSession().createHref(resourcePath));
    // An ISN of 0 or less is not sent, so such a request lists the collection without an ISN and
    // without hiding deleted entries.
    if (isn != null && isn.intValue() > 0 ){
      b.open_XCM_isn()
       .text(isn.toString())
       .close_XCM_isn();      	
    }
    if (toTimestamp != null) {
      b.open_XCM_sync_to_timestamp()
       .text(toTimestamp.toString())
       .close_XCM_sync_to_timestamp();
    }
    b.close_XCM_item()
     .close_XCM_for()
     .close_XCM_list_collection();

    return b.createRequestBody();
  }

}
