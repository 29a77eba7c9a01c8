package com.sap.dtr.client.lib.protocol.requests.dav;

import com.sap.dtr.client.lib.protocol.requests.XMLRequest;

public class MkColRequest extends XMLRequest
{
    //----------  PUBLIC INTERFACE    ------------------------------------------------------------
    /**
     * @param path The path of a new collection item
     */
    public MkColRequest ( String path )
    {
        // Built without a body; XML error replies are parsed by XMLRequest.
        super( "MKCOL", path );
    }

}
