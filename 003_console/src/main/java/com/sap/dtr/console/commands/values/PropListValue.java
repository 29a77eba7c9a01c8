/*
 * Turns a propagation-list name into a path: absolute names stay unchanged, and bare names become
 * /prop/name.
 */
package com.sap.dtr.console.commands.values;

public class PropListValue {

    private String fullPath;

    public PropListValue(final String name) {

        if (name.startsWith("/")) {
            fullPath = name;
        } else {
            fullPath = "/prop/" + name;
        }
    }

    public String getFullPath() {

        return fullPath;
    }

}
