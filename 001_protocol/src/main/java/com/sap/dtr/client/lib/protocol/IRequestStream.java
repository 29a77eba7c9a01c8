package com.sap.dtr.client.lib.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Delivers generic access to an output stream of a request.
 */
public interface IRequestStream
{

  /**
   * Writes one byte (the least significant 8 bits of the given integer) into the internal buffer.
   *
   * @param value contains the int value whose lowest signifiant bits to be written to the stream.
   *
   * @throws IOException in connection to the underlying stream.
   */
  public void write( int value ) throws IOException;

  /**
   * Writes the given bytes one by one into the internal buffer.
   *
   * @param data byte array whose contents are to be written into the stream.
   *
   * @throws IOException in connection to the underlying stream.
   */
  public void write( byte[] data ) throws IOException;

  /**
   * Writes the given bytes one by one into the internal buffer.
   *
   * @param data byte array whose contents are to be written into the stream.
   * @param offset byte to start.
   * @param length number of bytes to write.
   *
   * @throws IOException in connection to the underlying stream.
   */
  public void write( byte[] data, int offset, int length ) throws IOException;

  /**
   * Writes the given String into the stream with the given character set encoding. The String
   * parameter is usually obtained with IRequestEntity.write(..).
   *
   * @param data String to be written into the stream.
   * @param charSetName name of the character set.
   *
   * @throws IOException in connection to the underlying stream.
   * @throws UnsupportedEncodingException if the named charset is not supported
   */
  public void write( String data, String charSetName )
          throws IOException, UnsupportedEncodingException;

  /**
   * Writes the contents of the given InnputStream to the stream.
   *
   * @param input Inputstream from which the data shall be written into this outputstream.
   *
   * @throws IOException in connection to the Inputstream to the resource to be transferred to host.
   */
  public void write( InputStream input ) throws IOException;

  /**
   * Writes all remaining data from the buffers to the underlying stream and calls the
   * <code>flush()</code> method of the underlying output stream.
   *
   * @throws IOException in connection to the underlying output stream.
   */
  public void flush() throws IOException;

  /**
   * Writes all remaining data from the buffers to the underlying stream and closes the stream.
   *
   * @throws IOException in connection to the closing anfd flushing of the underlying output stream.
   */
  public void close() throws IOException;

  /**
   * Returns the stream to write the bytes of the
   * underlying <code>IRequestEntity</code>.
   *
   * @return an <code>OutputStream</code> for writing the
   * entity contents
   */
  public OutputStream asStream();
}
