package com.sap.dtr.client.lib.protocol.requests.dav;

import com.sap.dtr.client.lib.protocol.requests.XMLRequest;

/**
 * @see DAVConnection#lockCollection(String,boolean,String)
 * @see DAVConnection#lockFile(String,boolean) 
 */
public class UnlockRequest extends XMLRequest
{
    //----------  PUBLIC INTERFACE    ------------------------------------------------------------
    /**
     * @param path The path of the locked resource
     * @param lockToken The lock token sent in the Lock-Token header
     */
    public UnlockRequest ( String path, String lockToken )
    {
        super( "UNLOCK", path );
        // WebDAV expects a Coded-URL in angle brackets here; the token is sent exactly as given,
        // so the caller supplies the brackets.
        setHeader( "Lock-Token", lockToken );
    }    
}
