package com.sap.dtr.client.lib.protocol.requests.dav;

/**
 * The values of the WebDAV <code>Depth</code> header (type-safe enumeration).
 */
public final class Depth
{
    public static final Depth DEPTH_0 = new Depth( "0" );
    public static final Depth DEPTH_1 = new Depth( "1" );
    public static final Depth DEPTH_INFINITY = new Depth( "infinity" );

    private String value;

    private Depth ( String value )
    {
        this.value = value;
    }

    /**
     * Returns the value of the header.
     */
    public String toString ()
    {
        return value;
    }
}
