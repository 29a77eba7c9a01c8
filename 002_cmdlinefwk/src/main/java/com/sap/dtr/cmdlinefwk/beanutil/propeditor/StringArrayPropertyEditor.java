/*
 * BeanAccessor registers this editor for String[] properties, so an option value like "a,b,c"
 * reaches the bean as a three-element array.
 */
package com.sap.dtr.cmdlinefwk.beanutil.propeditor;

import java.beans.PropertyEditorSupport;

/**
 * PropertyEditor converting between a String[] and a comma separated string.
 */
public class StringArrayPropertyEditor extends PropertyEditorSupport
{
  private static final String DELIMITER = ",";

  public void setAsText(String text) throws IllegalArgumentException
  {
    // split treats the comma as a regular expression, keeps inner empty strings and drops trailing
    // ones: "a,,b," gives ["a", "", "b"]; spaces are kept, so "a, b" yields " b".
    String[] value = text.split(DELIMITER);
    setValue(value);
  }

  public String getAsText()
  {
    String[] value = (String[]) (String[]) getValue();
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < value.length; i++)
    {
      text.append(value[i]);
      if ((i + 1) < value.length)
      {
        text.append(DELIMITER);
      }
    }
    return text.toString();
  }
}
