/*
 * Plain holder pairing a property name with its namespace string.
 */
package com.sap.dtr.client.lib.protocol.requests.xcm;

class Property {
    public String name;
    public String ns;
    public Property(String name, String ns) {
        this.name = name;
        this.ns = ns;
    }
}
