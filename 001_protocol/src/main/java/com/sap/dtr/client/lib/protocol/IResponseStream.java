package com.sap.dtr.client.lib.protocol;

import com.sap.tc.logging.Location;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Delivers generic access to the body of a response (or of a part of a multipart response).
 */
public interface IResponseStream
{
  /**
   * Returns the number of bytes that can be read without blocking.
   */
  public int available() throws IOException;

  /**
   * Reads the next byte of the body.
   *
   * @return the byte, or -1 at the end of the body.
   */
  public int read() throws IOException;

  /**
   * Reads up to <code>len</code> bytes of the body into <code>b</code>.
   *
   * @return the number of bytes read, or -1 at the end of the body.
   */
  public int read( byte[] b, int off, int len ) throws IOException;

  /**
   * Reads the rest of the body, decodes it with the given character set and appends it to
   * <code>b</code>.
   *
   * @return the number of bytes read, or -1 if the end of the body had been reached before.
   */
  public int read( StringBuffer b, String enc ) throws IOException, UnsupportedEncodingException;

  /**
   * Copies the rest of the body to <code>destination</code>.
   *
   * @return the number of bytes copied, or -1 if the end of the body had been reached before.
   */
  public int read( OutputStream destination ) throws IOException;

  /**
   * Skips up to <code>n</code> bytes of the body.
   *
   * @return the number of bytes skipped.
   */
  public long skip( long n ) throws IOException;

  /**
   * Reads and discards the rest of the body.
   */
  public void skipContent() throws IOException;

  /**
   * Closes this stream. The rest of the body is discarded.
   */
  public void close() throws IOException;

  /**
   * Releases the resources that this stream holds, for example the connection that it reads
   * from. The rest of the body is discarded.
   */
  public void release() throws IOException;

  /**
   * Returns this stream as an <code>InputStream</code>.
   */
  public InputStream asStream();

  /**
   * Traces the bytes read from now on to the location of this stream.
   */
  public void enableWireTrace();

  /**
   * Traces the bytes read from now on to the given location.
   */
  public void enableWireTrace( Location location );

  /**
   * Stops tracing the bytes read.
   */
  public void disableWireTrace();

  /**
   * Tells whether the bytes read are traced.
   */
  public boolean isWireTraceEnabled();
}
