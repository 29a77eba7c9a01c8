/*
 * Turns a collision name into a path: absolute names stay unchanged, and bare names become
 * /collision/name.
 */
package com.sap.dtr.console.commands.values;

public class CollisionValue {

    private String fullPath;

    public CollisionValue(final String name) {

        if (name.startsWith("/")) {
            fullPath = name;
        } else {
            fullPath = "/collision/" + name;
        }
    }

    public String getFullPath() {

        return fullPath;
    }

}
