/*
 * Keeps an ordered list of header objects and allows several headers with the same name, such as
 * the repeated Cookie headers HttpRequest adds. Lookups compare names with case-sensitive equals,
 * so a header stored as Location is not found by a lookup for location. get expects at most one
 * match and points callers to getAll otherwise, while write emits every header in insertion order.
 */
package com.sap.dtr.console.deltav;

import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class HttpHeaders
{
  private List headers = new LinkedList();

  public void write(OutputStream out) throws IOException
  {
    for (Iterator it = headers.iterator(); it.hasNext();)
    {
      HttpHeader header = (HttpHeader) it.next();
      header.write(out);
    }
  }

  public void add(HttpHeader header)
  {
    headers.add(header);
  }

  /**
   * Removes every header with this name, not just the first.
   */
  public void remove(String headerName)
  {
    for (Iterator it = headers.iterator(); it.hasNext();)
    {
      HttpHeader header = (HttpHeader) it.next();
      if (header.name().equals(headerName))
      {
        it.remove();
      }
    }
  }

  /**
   * No match gives null, one match gives that header, and two or more throw
   * IllegalArgumentException.
   */
  public HttpHeader get(String headerName)
  {
    HttpHeader[] all = getAll(headerName);
    if (all.length == 0)
    {
      return null;
    }
    else if (all.length == 1)
    {
      return all[0];
    }
    else
    {
      throw new IllegalArgumentException(
        MessageFormat.format(
          Messages.getString("HttpHeaders.MoreThanOneHeaderWithThisName_Exception"), //$NON-NLS-1$
          new Object[] { headerName, "getAll" })); //$NON-NLS-1$
    }
  }

  public HttpHeader[] getAll(String headerName)
  {
    List result = new LinkedList();
    for (Iterator it = headers.iterator(); it.hasNext();)
    {
      HttpHeader header = (HttpHeader) it.next();
      if (header.name().equals(headerName))
      {
        result.add(header);
      }
    }
    return (HttpHeader[]) result.toArray(new HttpHeader[result.size()]);
  }

  public boolean contains(String headerName)
  {
    for (Iterator it = headers.iterator(); it.hasNext();)
    {
      HttpHeader header = (HttpHeader) it.next();
      if (header.name().equals(headerName))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Iterates over the live list, so calling remove on this iterator changes these headers.
   */
  public Iterator iterator()
  {
    return headers.iterator();
  }

  /** Returns the header lines as written by {@link #write(OutputStream)}. */
  public String toString()
  {
    StringBuffer s = new StringBuffer();
    for (Iterator it = headers.iterator(); it.hasNext();)
    {
      s.append(it.next());
    }
    return s.toString();
  }
}
