package com.sap.dtr.console.deltav;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Represents the list of HTTP headers in a DeltaV web response. */
public class JDavHeaders {

  /**
   * A HashMap keeps no insertion order, and adding an existing name replaces its earlier value.
   */
  private HashMap headerEntries = new HashMap();


  /** @return the header as a string */
  public String toString() {
    return headerEntriesToString();
  }

  public String toMacroPartHeader(String boundary) {
    StringBuffer header = new StringBuffer();
    return header.toString();
  }

  /** Adds a header entry. */
  public void addHeaderEntry(String headerEntry, String value) {
    headerEntries.put(headerEntry, value);
  }

  /** @return true iff the header list contains the header entry */
  public boolean hasHeaderEntry(String headerEntry) {
    return headerEntries.containsKey(headerEntry);
  }

  /**
   * Each entry is written as "name: value" followed by CRLF, so a null value gives "name:"
   * followed by CRLF, with no trailing space.
   */
  private String headerEntriesToString() {
    StringBuffer s = new StringBuffer();
    Iterator it = headerEntries.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry e             = (Map.Entry)it.next();
      String    name          = (String)e.getKey();
      String    value         = (String)e.getValue();

      s.append(name).append(":");
      if (value != null) s.append(" ").append(value);
      s.append("\r\n");
    }
    return s.toString();
  }

}
