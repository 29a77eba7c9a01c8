package com.sap.dtr.console.deltav;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * multipart/mixed request body
 */
public class MultiPartBody extends HttpBody {

  private static final String BOUNDARY_PREFIX_STR = "--";
  private static final String CRLF = "\r\n";

  private final String boundary;

  /**
   * Creates an empty multipart/mixed request body.
   * @param boundary MIME parts boundary marker (without prefix -- ).
   */
  public MultiPartBody(String contentType, String boundary) {
    // The boundary is appended as a content type parameter so the reader can find the part
    // separators.
    super(contentType + "; boundary=" + boundary);
    this.boundary = boundary;
  }

  private List parts = new LinkedList();
  
  /**
   * Add the next multipart body MIME part.
   */
  public void add(IMultiPartPart part) {
    parts.add(part);
  }

  public InputStream getContent() {
    throw new UnsupportedOperationException(); // MultiPartBody is currently not stream based
  }

  /**
   * Writes each part in turn, then the closing --boundary-- marker. No CRLF follows the closing
   * marker.
   */
  public void write(OutputStream out) throws IOException {
    for (Iterator iter = parts.iterator(); iter.hasNext();) {
      writePart(out, (IMultiPartPart)iter.next());
    }
    out.write(BOUNDARY_PREFIX_STR.getBytes());
    out.write(boundary.getBytes());
    out.write(BOUNDARY_PREFIX_STR.getBytes());
  }

  /**
   * Part layout: --boundary CRLF, the header string, CRLF, the body if any, CRLF. getLength counts
   * exactly these pieces.
   */
  private void writePart(OutputStream out, IMultiPartPart part) throws IOException {
    out.write(BOUNDARY_PREFIX_STR.getBytes());
    out.write(boundary.getBytes());
    out.write(CRLF.getBytes());
    HttpHeaders headers = part.getHeaders();
    out.write(headers.toString().getBytes());
    out.write(CRLF.getBytes());
    HttpBody body = part.getBody();
    if (body != null) body.write(out);
    out.write(CRLF.getBytes());
  }

  /**
   * @return Length of the multipart body or -1 if a multipart body part
   *   has an unknown body length
   */
  public long getLength() {
    // Recomputed on every call. contentLength stays -1 once any part body reports a negative
    // length.
    contentLength = 0;
    for (Iterator iter = parts.iterator(); iter.hasNext();) {
      adaptContentLength((IMultiPartPart)iter.next());
    }
    if (contentLength >= 0) contentLength += (BOUNDARY_PREFIX_STR.length() + boundary.length() + BOUNDARY_PREFIX_STR.length());
    return contentLength;
  }

  private void adaptContentLength(IMultiPartPart part) {
    long partContentLength = (part.getBody() != null? part.getBody().getLength() : 0);
    if (contentLength >= 0) {
      if (partContentLength < 0) {
        contentLength = -1;
      } else {
        // Example: boundary "abc", a 6 character header string and a 10 byte body give 2+3+2 + 6+2
        // + 10 + 2 = 27. With no parts, the total is 2+3+2 = 7.
        contentLength += (BOUNDARY_PREFIX_STR.length() + boundary.length() + CRLF.length()); // part boundary
        contentLength += (part.getHeaders().toString().length() + CRLF.length()); // header fields
        contentLength += partContentLength; // part body
        contentLength += CRLF.length(); // following CRLF
      }
    }
  }
}
