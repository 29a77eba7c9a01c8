package com.sap.dtr.console.formatters;

/**
 * Callers must handle a null result; it is a signal, not an error.
 */
public interface ValueFormatter
{
    /**
     * Formats the value during output to the console.
     * The value is for example selected by property name.
     * @param value
     * @return if null is returned, the whole row may be skipped. 
     */
    public String formatValue(String value);
}
