package com.sap.dtr.client.lib.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * A response of the server to an <code>IRequest</code>: status, headers and body (content).
 * The body is read thru <code>getContent()</code> or <code>getStream()</code>; the parser of
 * the request attaches what it made of the body as the entity of the response.
 */
public interface IResponse
{
  /**
   * Tells whether the status line of this response could be read.
   */
  public boolean isValid();

  /**
   * Returns the HTTP version of this response, for example "HTTP/1.1".
   */
  public String getHTTPVersion();

  /**
   * Tells whether the server answered with HTTP/1.0.
   */
  public boolean getUsingHTTP10();

  /**
   * Returns the status code, for example 207.
   */
  public int getStatus();

  /**
   * Returns the reason phrase of the status, for example "Multi-Status".
   */
  public String getStatusDescription();

  /**
   * Returns the status line, for example "HTTP/1.1 207 Multi-Status".
   */
  public String getStatusLine();

  /**
   * Returns the time in milliseconds from sending the request until the headers of this
   * response had been received.
   */
  public long getDuration();

  /**
   * Returns the header with the given name (compared without regard to case), or null.
   */
  public Header getHeader( String name );

  /**
   * Returns the value of the header with the given name, or null.
   */
  public String getHeaderValue( String name );

  /**
   * Returns the value of the header with the given name, or <code>defaultValue</code>.
   */
  public String getHeaderValue( String name, String defaultValue );

  /**
   * Returns the names of the headers of this response.
   *
   * @return an Iterator over Strings.
   */
  public Iterator getHeaderNames();

  /**
   * Returns the value of the Content-Type header, or null.
   */
  public String getContentType();

  /**
   * Returns the MIME type of the content without parameters such as "charset=..", or null.
   */
  public String getMimeType();

  /**
   * Returns the value of the Content-Length header, or -1 if the length is not known.
   */
  public long getContentLength();

  /**
   * Returns the stream to read the content of this response from.
   */
  public IResponseStream getContent();

  /**
   * Returns the stream to read the content of this response from, as an InputStream.
   */
  public InputStream getStream();

  /**
   * Releases the stream of the content; the rest of the content is discarded.
   */
  public void releaseStream() throws IOException;

  /**
   * Reads and discards the rest of the content.
   */
  public void skipContent() throws IOException;

  /**
   * Tells whether this response has a content.
   */
  public boolean hasContent();

  /**
   * Returns the MD5 digest of the content as sent with the response, or null.
   */
  public byte[] getDigest();

  /**
   * Tells whether this response has a content of an XML type.
   */
  public boolean isContentXML();

  /**
   * Tells whether this response is a multistatus (207) parsed into a multistatus entity.
   */
  public boolean isMultiStatus();

  /**
   * Returns the entity that the parser of the request made of the content, or null.
   */
  public IResponseEntity getEntity();

  /**
   * Attaches the entity that the parser of the request made of the content.
   */
  public void setEntity( IResponseEntity entity );

  /**
   * Returns the type of the attached entity (see <code>IResponseEntity.getEntityType()</code>),
   * or null if there is none.
   */
  public String getEntityType();

  /**
   * Returns the request that this response answers.
   */
  public IRequest getRequest();

  /**
   * Returns the Content-ID of this response if it was received as a part of a multipart
   * response, otherwise null.
   */
  public String getContentID();
}
