package com.sap.dtr.console.deltav;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An HTTP header line: an immutable name/value pair. The value may be
 * <code>null</code> for a header without value (e.g. "Fusion-Aware").
 */
public class HttpHeader
{
  private final String name;
  private final String value;

  public HttpHeader(String name, String value)
  {
    this.name = name;
    this.value = value;
  }

  public String name()
  {
    return name;
  }

  public String value()
  {
    return value;
  }

  /** Writes the header line in ASCII, see {@link #toString()}. */
  public void write(OutputStream out) throws IOException
  {
    out.write(toString().getBytes("US-ASCII"));
  }

  /** Returns the header line "name: value" with CRLF; "name:" if there is no value. */
  public String toString()
  {
    return name + ":" + (value == null ? "" : " " + value) + "\r\n";
  }
}
