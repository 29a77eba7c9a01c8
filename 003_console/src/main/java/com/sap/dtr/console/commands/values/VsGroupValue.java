/*
 * Turns a version-set group name into a path: absolute names stay unchanged, and bare names become
 * /vsgroup/name.
 */
package com.sap.dtr.console.commands.values;

public class VsGroupValue {

    private String fullPath;

    public VsGroupValue(final String name) {

        if (name.startsWith("/")) {
            fullPath = name;
        } else {
            fullPath = "/vsgroup/" + name;
        }
    }

    public String getFullPath() {

        return fullPath;
    }

}
