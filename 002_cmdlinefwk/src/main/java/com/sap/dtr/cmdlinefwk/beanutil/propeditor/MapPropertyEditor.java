/*
 * Converts between a Map and text of name=value pairs joined by commas; setAsText builds an
 * insertion-ordered map, and getAsText writes it back in that same order.
 */
package com.sap.dtr.cmdlinefwk.beanutil.propeditor;

import com.sap.dtr.cmdlinefwk.CommandLineException;

import java.beans.PropertyEditorSupport;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * PropertyEditor converting between a java.util.Map and a comma separated
 * list of name=value pairs, e.g. "n1=v1,n2=v2".
 */
public class MapPropertyEditor extends PropertyEditorSupport
{
  private static final String DELIMITER = ",";

  public void setAsText(String text) throws IllegalArgumentException
  {
    Map value = new LinkedHashMap();
    // Empty text yields an empty map rather than an error.
    if (text.length() > 0)
    {
      String[] entries = text.split(DELIMITER);
      for (int i = 0; i < entries.length; i++)
      {
        // The entry is split at the first '=', so "a=b=c" gives name "a" and value "b=c"; a
        // repeated name keeps its first position but takes the last value.
        int index = entries[i].indexOf('=');
        if (index == -1)
        {
          throw new CommandLineException("'" + entries[i] + "' is not of the form name=value");
        }
        value.put(entries[i].substring(0, index), entries[i].substring(index + 1));
      }
    }
    setValue(value);
  }

  public String getAsText()
  {
    Map value = (Map) getValue();
    StringBuffer text = new StringBuffer();
    for (Iterator it = value.entrySet().iterator(); it.hasNext();)
    {
      Map.Entry entry = (Map.Entry) it.next();
      // Nothing is escaped, so a value holding ',' does not read back as the same map.
      text.append(entry.getKey()).append('=').append(entry.getValue());
      if (it.hasNext())
      {
        text.append(DELIMITER);
      }
    }
    return text.toString();
  }
}
