package com.sap.dtr.console.formatters;

public class XcmDeletedValueFormatter implements ValueFormatter
{

    /**
     * Formats the value during output to the console.
     * @param value
     * @return if null is returned, the whole row may be skipped. 
     */
    public String formatValue(String value)
    {
        // Case-insensitive: "t"/"TRUE" show as deleted, while "f"/"FALSE" return null so the row
        // can be dropped. Null input returns null.
        if ("T".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value))
        {
            return Messages.getString("XcmDeletedValueFormatter.Deleted"); //$NON-NLS-1$
        }
        else if ("F".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value))
        {
            return null;
        }
        else
        {
            return value;
        }
    }

}
