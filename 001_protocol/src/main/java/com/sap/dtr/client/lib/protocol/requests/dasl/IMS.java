/*
 * Constants for the ims XML namespace; both xmlns strings begin with a space so they can follow an
 * element name directly.
 */
package com.sap.dtr.client.lib.protocol.requests.dasl;

public interface IMS
{
    public static final String NAMESPACE = "http://tssap.dtr.sap.com/ims";
    public static final String PREFIX = "ims:";
    public static final String DEFAULT_XMLNS = " xmlns=\"" + NAMESPACE + "\"";
    public static final String PREFIXED_XMLNS = " xmlns:ims=\"" + NAMESPACE + "\"";
    
}
