/*
 * Splits a comma-separated list into ActivityValues. StringTokenizer skips empty tokens, so "a,,b"
 * sizes the array to two entries.
 */
package com.sap.dtr.console.commands.values;

import java.util.StringTokenizer;

public class ActivityValueSet {

    private ActivityValue[] activityValues;

    public ActivityValueSet(final String name) {

        int i = 0;
        StringTokenizer tok = new StringTokenizer(name, ",");
        activityValues = new ActivityValue[tok.countTokens()];

        while (tok.hasMoreTokens()) {
            activityValues[i++] = new ActivityValue(tok.nextToken());
        }
    }

    public ActivityValue[] getActivities() {

        return activityValues;
    }

}
