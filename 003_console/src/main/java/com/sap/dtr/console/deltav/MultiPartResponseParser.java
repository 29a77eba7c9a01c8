/*
 * Reads a multipart/mixed response body one MIME part at a time as an Iterator. hasNext and next
 * both pull from readPart, which scans the response stream for the next boundary line, parses the
 * part's header lines and wraps the bytes that follow in an HttpBody whose stream reads from that
 * same response stream. Because parts and bodies share one stream, a part's body must be read to
 * its end before hasNext or next is called again; otherwise the boundary scan starts inside the
 * unread body.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.console.io.LimitedLengthInputStream;
import com.sap.dtr.console.io.UnchunkingInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Locale;

/**
 * Enumerates the MIME body parts of a multipart/mixed response body
 */
public class MultiPartResponseParser implements Iterator {

  private final InputStream responseStream;
  private final String boundary;

  /**
   * Part read ahead by hasNext and held until next hands it out; null when nothing is buffered.
   */
  private IMultiPartPart currentPart;

  public MultiPartResponseParser(HttpResponse multiPartResponse, String boundary) {
    this.responseStream = multiPartResponse.getBody();
    this.boundary = boundary;
  }

  public void remove() {
    throw new UnsupportedOperationException();
  }

  public boolean hasNext() {
    if (currentPart == null) currentPart = readPart();
    return currentPart !=null;
  }

  public Object next() {
    // When hasNext has not buffered a part, next reads one itself; after the closing boundary both
    // report the end, with next returning null rather than throwing.
    IMultiPartPart next = (currentPart != null ? currentPart : readPart());
    currentPart = null;
    return next;
  }

  private IMultiPartPart readPart() {
    try {
      // Empty lines before the boundary are skipped; end of stream leaves line null.
      String line = readLine(); // skip
      do { // ... empty lines
        if (line != null && line.equals("")) line = readLine();
      } while (line != null && line.equals(""));
      // Only an exact "--boundary" line starts a part; "--boundary--" ends the body with null, and
      // any other line, including end of stream, raises a CommandLineException.
      if (line != null && line.equals("--" + boundary)) {
        // fill next part MIME response type
        final HttpHeaders headers = readHeaders();
        // Header names and values were lowercased by readHeaders, so the content ID is lowercase
        // too.
        final String contentID = headers.get("content-id").value();
        final HttpBody body;
        body = getBody(headers);
        IMultiPartPart nextPart = new IMultiPartPart() {
          public String getContentID() {
            return contentID;
          }
          public HttpHeaders getHeaders() {
            return headers;
          }
          public HttpBody getBody() {
            return body;
          }
        };
        return nextPart;
      } else if (line == null || !line.equals("--" + boundary + "--")){
        throw new CommandLineException(
            MessageFormat.format(Messages.getString("MultiPartResponseParser.ParsingOfMultipartResponseFailedLine_Exception"), new Object[] { line }));
      }
      return null;
    } catch(IOException e) {
      throw new CommandLineException(Messages.getString("MultiPartResponseParser.ParsingOfMultipartResponseFailed_Exception"), e);
    }
  }

  /**
   * Reads bytes up to and including CRLF, casting each byte to a char, and returns the line
   * without the CRLF; a lone CR stays in the text. Returns null only when the stream is already at
   * its end, and returns the partial line if the stream ends without CRLF. Example: bytes a, b,
   * CR, LF give "ab".
   */
  public String readLine() throws IOException {
    int b = responseStream.read();
    StringBuffer buf;
    if (b != -1) {
      buf = new StringBuffer();
      buf.append((char)b);
    } else {
      return null;
    }
    for(;;) {
      if ((char)b != '\r') {
        if ((b = responseStream.read()) != -1) {
          buf.append((char)b);
        } else {
          return buf.toString();
        }
      } else {
        if ((b=responseStream.read()) != -1) {
          buf.append((char)b);
          if (b=='\n') {return buf.toString().substring(0, buf.length()-2);}
        }
      }
    }
  }

  private HttpHeaders readHeaders() throws IOException {
    HttpHeaders headers = new HttpHeaders();
    int pos;
    // Reads lines until the empty line that ends the header block or end of stream; lines without
    // a colon are dropped.
    for(String line=readLine(); (line!= null && !line.equals("")); line=readLine()) {
      pos = line.indexOf(':');
      if (pos!= -1) {
        // The value starts two characters after the colon, expecting one space. Example:
        // "Content-Length: 42" gives name "content-length" and value "42", while "X-A:" leaves no
        // room and gets a null value.
        if(pos + 2 <= line.length()) {
          headers.add(new HttpHeader(line.substring(0, pos).toLowerCase(Locale.ENGLISH), line.substring(pos+2, line.length()).toLowerCase(Locale.ENGLISH)));
        } else
          headers.add(new HttpHeader(line.substring(0, pos).toLowerCase(Locale.ENGLISH), null));
      }
    }
    return headers;
  }

  private HttpBody getBody(HttpHeaders headers) {
    final HttpHeader transferEncodingHeader = headers.get("transfer-encoding");
    final HttpHeader contentLengthHeader = headers.get("content-length");
    final String contentTypeHeader = headers.get("content-type").value();
    final InputStream partBodyStream; 
    final int contentLength;

    // Chunked transfer encoding takes precedence over Content-Length; its length is unknown, so -1
    // is passed.
    if (transferEncodingHeader != null && "chunked".equals(transferEncodingHeader.value())) {
      contentLength = -1;
      partBodyStream = new UnchunkingInputStream(responseStream);
    } else if (contentLengthHeader != null) {
      contentLength = Integer.parseInt(contentLengthHeader.value());
      partBodyStream = new LimitedLengthInputStream(responseStream, contentLength);
    } else {
      // There is no message body
      contentLength = -1;
      partBodyStream = new LimitedLengthInputStream(responseStream, 0);
    }
    final HttpBody bodyParser = new HttpBody(contentTypeHeader, contentLength, partBodyStream);
    return bodyParser;
  }
}
