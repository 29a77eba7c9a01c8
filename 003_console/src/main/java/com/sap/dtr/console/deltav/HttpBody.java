/*
 * Wraps a request body taken from a file, a byte array or a caller's stream, together with its
 * length and content type. createContentStream picks the source in that priority and opens a
 * stream from it. write copies that stream out and checks the byte count against the stored
 * length. File and byte-array bodies can be written repeatedly because each call reopens them,
 * while a stream body can be written only once.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.io.LimitedLengthInputStream;
import com.sap.dtr.console.io.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;

public class HttpBody
{
  private String contentType;
  /**
   * Fixed when the body is created. A file's length is read at construction, so a file that
   * changes size afterwards fails the check in write.
   */
  protected long contentLength;
  private InputStream contentStream;
  private File file;
  private byte[] content;

  
  protected HttpBody(String contentType)
  {
    this.contentType = contentType;
  }
  
  public HttpBody(String contentType, File file) throws IOException
  {
    this.contentType = contentType;
    this.file = file;

    this.contentLength = file.length();
  }

  public HttpBody(String contentType, byte[] content)
  {
    this.contentType = contentType;
    this.content = content;
    this.contentLength = content.length;
  }

  public HttpBody(String contentType, long contentLength, InputStream contentStream)
  {
    this.contentType = contentType;
    this.contentLength = contentLength;
    if (contentStream == null)
    {
      throw new NullPointerException(MessageFormat.format(
        Messages.getString("HttpBody.MustNotBeNull_Exception"),
        new Object[]
        { "contentStream" }));
    }
    this.contentStream = contentStream;
  }

  public InputStream getContent()
  {
    createContentStream();

    return contentStream;
  }

  public long getLength()
  {
    return contentLength;
  }

  public void write(OutputStream out) throws IOException
  {
    InputStream in = null;

    try
    {
      createContentStream();

      in = contentStream;
      long bytesCopied = StreamUtil.copy(in, out);
      // Example: a 10-byte array body copies 10 bytes and passes. A stream body whose source ends
      // after 7 of 10 declared bytes throws here.
      if (bytesCopied != contentLength)
      {
        throw new IllegalStateException(MessageFormat.format(
          Messages.getString("HttpBody.BytesCopiedNotEqualsToContentLength_Exception"),
          new Object[]
          {
            new Long(bytesCopied),
            new Long(contentLength)}));
      }

      in.close();
    }
    finally
    {
      // Cleared even on failure, which is what makes a stream body unusable for a second write.
      contentStream = null;
    }
  }

  private void createContentStream()
  {
    if(file != null)
    {
      try
      {
        contentStream = new FileInputStream(file);
      }
      catch (FileNotFoundException e)
      {
        throw new IllegalStateException(
          MessageFormat.format(Messages.getString("HttpBody.FileWithHttpBodyNotFound_Exception"), //$NON-NLS-1$
            new Object[]
            { 
              file.getAbsolutePath()}));
      }
    }
    else if(content != null)
    {
      contentStream = new ByteArrayInputStream(content);
    }
    else
    {
      if(contentStream == null)
      {
        throw new IllegalStateException(MessageFormat.format(Messages.getString("HttpBody.Exhausted"), 
          new Object[]
          { "contentStream"}));
      }
      
      // Each call wraps the current stream again, so getContent followed by write nests two
      // wrappers over the same underlying stream.
      contentStream = new LimitedLengthInputStream(contentStream, contentLength);
    }
  }

  public String getContentType()
  {
    return contentType;
  }
}
