package com.sap.dtr.cmdlinefwk.support;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class defines a list of allowed values, and also provides a description text of each of the values in this list.
 * It is mainly used when creating an ArgumentSpec or an OptionSpec that only accepts a specified list of values.
 */
public class ListOfValues {
    /**
     * LinkedHashMap keeps insertion order, so getValues, toString and the help texts list values
     * as added. Adding an existing value replaces its description but keeps its original position.
     */
    private Map values = new LinkedHashMap();

    public ListOfValues() {
    }

    public ListOfValues(String value, String description) {
        values.put(value, description);
    }

    public ListOfValues(String value1, String description1, String value2, String description2) {
        values.put(value1, description1);
        values.put(value2, description2);
    }

    public ListOfValues(String value1, String description1, String value2, String description2, String value3, String description3) {
        values.put(value1, description1);
        values.put(value2, description2);
        values.put(value3, description3);
    }

    public void add(String value, String description) {
        values.put(value, description);
    }

    public boolean containsValue(String value) {
        return values.containsKey(value);
    }

    /**
     * A new array is returned on each call, so changing it does not alter this list.
     */
    public String[] getValues() {
        return (String[]) values.keySet().toArray(new String[values.keySet().size()]);
    }

    public String getValueDescription(String value) {
        return (String)values.get(value);
    }

    /**
     * Values joined by commas without spaces, e.g. "a,b,c". The result is empty when there are no
     * values.
     */
    public String toString() {
        StringBuffer s = new StringBuffer();
        for (Iterator it=values.keySet().iterator(); it.hasNext();) {
            String v = (String) it.next();
            s.append(v);
            if (it.hasNext()) {
                s.append(",");
            }
        }
        return s.toString();
    }
}
