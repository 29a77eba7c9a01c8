/*
 * Builds IMPORT requests against the repository root in two shapes: a normal import whose body
 * streams one local file, and the start or completion marker of a segmented import, which has no
 * body and describes the import only through headers. The public factories choose the shape and
 * the private constructor stores whichever inputs apply. getRequestSpecificHeaders and getBody
 * then emit them when the request is sent.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.basis.Path;

import java.io.File;
import java.io.IOException;

public class ImportRequest extends HttpRequest {

  private int segmentCount;
  private long totalImportSize;
  private String segmentedImportType;
  private final String versionSetID;
  private HttpBody body;
  
  public static ImportRequest createNormalImportRequest(Session session, File localFile) throws IOException {
    return new ImportRequest(null, session, null, localFile, 0, 0);
  }
  
  public static ImportRequest createSegmentedImportStartRequest(Session session, String versionSetID, int segmentCount, long totalImportSize) {
    return createSegmentedImportRequest("segmented-import-start", session, versionSetID, segmentCount, totalImportSize);
  }
  
  public static ImportRequest createSegmentedImportCompletedRequest(Session session, String versionSetID, int segmentCount, long totalImportSize) {
    return createSegmentedImportRequest("segmented-import-complete", session, versionSetID, segmentCount, totalImportSize);
  }

  /**
   * Shared by the start and complete factories, which differ only in the value sent in the
   * segmented-import header.
   */
  private static ImportRequest createSegmentedImportRequest(String requestType, Session session, String versionSetID, int segmentCount, long totalImportSize) {
    ImportRequest instance = null;
    try {
      instance = new ImportRequest(requestType, session, versionSetID, null, segmentCount, totalImportSize);
    }
    catch (IOException e) {
    }
    return instance;
  }

  private ImportRequest(String segmentedImportType, Session session, String versionSetID, File localFile, int segmentCount, long totalImportSize) throws IOException {  
    super(session, "IMPORT", Path.ROOT);
    this.segmentedImportType = segmentedImportType;
    this.versionSetID = versionSetID;
    // A body is created only when a file is given, so both segmented requests return null from
    // getBody.
    if (localFile != null) {
      this.body = new HttpBody(null, localFile);
    }
    this.segmentCount = segmentCount;
    this.totalImportSize = totalImportSize;
  }
  
  protected void getRequestSpecificHeaders(HttpHeaders headers) {
  // A null type marks a normal import, which adds no headers of its own; a segmented request sends
  // all four values its factory received.
  if (segmentedImportType != null) {
    headers.add(new HttpHeader("segmented-import", segmentedImportType));
    headers.add(new HttpHeader("segment-count", Integer.toString(segmentCount)));
    headers.add(new HttpHeader("segments-length", Long.toString(totalImportSize)));
    headers.add(new HttpHeader("segment-versionset-id", versionSetID));
  }
    
  }
  
  protected HttpBody getBody() { return body; }

}
