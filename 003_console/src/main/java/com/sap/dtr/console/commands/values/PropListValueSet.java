/*
 * Splits a comma-separated list into PropListValues. StringTokenizer skips empty tokens, so "a,,b"
 * sizes the array to two entries.
 */
package com.sap.dtr.console.commands.values;

import java.util.StringTokenizer;

public class PropListValueSet {

    private PropListValue[] propListValues;

    public PropListValueSet(final String name) {

        int i = 0;
        StringTokenizer tok = new StringTokenizer(name, ",");
        propListValues = new PropListValue[tok.countTokens()];

        while (tok.hasMoreTokens()) {
            propListValues[i++] = new PropListValue(tok.nextToken());
        }
    }

    public PropListValue[] getPropLists() {

        return propListValues;
    }

}
