/*
 * Turns an activity name into a path: absolute names stay unchanged, and bare names get a prefix,
 * so x becomes /act/x.
 */
package com.sap.dtr.console.commands.values;

public class ActivityValue {

    private String fullPath;

    public ActivityValue(final String name) {

        if (name.startsWith("/")) {
            fullPath = name;
        } else {
            fullPath = "/act/" + name;
        }
    }

    public String getFullPath() {

        return fullPath;
    }

}
