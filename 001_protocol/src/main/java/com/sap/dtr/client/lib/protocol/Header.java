package com.sap.dtr.client.lib.protocol;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A header of an HTTP message (or of a part of a multipart message): a name and a value.
 */
public class Header
{
  private String name;

  private String value;

  /**
   * Creates a header.
   *
   * @param name the name of the header, e.g. "Content-Type".
   * @param value the value of the header.
   */
  public Header( String name, String value )
  {
    this.name = name;
    this.value = value;
  }

  /**
   * Returns the name of this header.
   */
  public String getName()
  {
    return name;
  }

  /**
   * Returns the value of this header.
   */
  public String getValue()
  {
    return value;
  }

  /**
   * Returns the header of the given name (compared ignoring case) in a list of headers.
   *
   * @return the header, or <code>null</code> if the list has none of that name.
   */
  public static Header find( List headers, String name )
  {
    for( int i = 0; i < headers.size(); i++ )
    {
      Header header = ( Header )headers.get( i );
      if( header.getName().equalsIgnoreCase( name ) )
      {
        return header;
      }
    }
    return null;
  }

  /**
   * Returns the names of a list of headers, in their order.
   */
  public static Iterator names( List headers )
  {
    List names = new ArrayList();
    for( int i = 0; i < headers.size(); i++ )
    {
      names.add( ( ( Header )headers.get( i ) ).getName() );
    }
    return names.iterator();
  }

  /**
   * Sets a header in a list of headers, replacing a header of the same name.
   */
  public static void set( List headers, Header header )
  {
    for( int i = 0; i < headers.size(); i++ )
    {
      if( ( ( Header )headers.get( i ) ).getName().equalsIgnoreCase( header.getName() ) )
      {
        headers.set( i, header );
        return;
      }
    }
    headers.add( header );
  }

  /**
   * Splits the value of this header at its commas, as for headers that list several
   * items (for example the query grammars of a "DASL" header).
   *
   * @return the list of the trimmed, non-empty items as Strings.
   */
  public List getParts()
  {
    List parts = new ArrayList();
    if( value != null )
    {
      int start = 0;
      while( start <= value.length() )
      {
        int end = value.indexOf( ',', start );
        if( end < 0 )
        {
          end = value.length();
        }
        String part = value.substring( start, end ).trim();
        if( part.length() > 0 )
        {
          parts.add( part );
        }
        start = end + 1;
      }
    }
    return parts;
  }
}
