/*
 * Turns a baseline name into a path: absolute names stay unchanged, and bare names become
 * /baseline/name.
 */
package com.sap.dtr.console.commands.values;

public class BaselineValue {

    private String fullPath;

    public BaselineValue(final String name) {

        if (name.startsWith("/")) {
            fullPath = name;
        } else {
            fullPath = "/baseline/" + name;
        }
    }

    public String getFullPath() {

        return fullPath;
    }

}
