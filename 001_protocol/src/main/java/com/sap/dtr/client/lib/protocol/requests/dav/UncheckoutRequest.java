package com.sap.dtr.client.lib.protocol.requests.dav;

import com.sap.dtr.client.lib.protocol.requests.XMLRequest;

/**
 * @see DAVConnection#uncheckoutCollection(java.lang.String) 
 * @see DAVConnection#uncheckoutFile(java.lang.String) 
 */
public class UncheckoutRequest extends XMLRequest
{
    //----------  PUBLIC INTERFACE    ------------------------------------------------------------
    /**
     * Creates an UNCHECKOUT request for the given path.
     * @param path a DTR file item
     */
    public UncheckoutRequest ( String path )
    {
        // Built without a request body; an XML error or multistatus reply is parsed by XMLRequest.
        super( "UNCHECKOUT", path );
    }    
}
