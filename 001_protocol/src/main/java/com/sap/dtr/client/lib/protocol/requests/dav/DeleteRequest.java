package com.sap.dtr.client.lib.protocol.requests.dav;

import com.sap.dtr.client.lib.protocol.requests.XMLRequest;

/**
 * @see DAVConnection#deleteCollection(java.lang.String) 
 * @see DAVConnection#deleteFile(java.lang.String) 
 */
public class DeleteRequest extends XMLRequest
{
    //----------  PUBLIC INTERFACE    ------------------------------------------------------------
    /**
     * Creates a DELETE request for a collection or file.
     * @param path The path to a DTR collection item
     */
    public DeleteRequest ( String path )
    {
        // One verb for collections and files; an XML error or multistatus reply is parsed by
        // XMLRequest.
        super( "DELETE", path );
    }   
}
