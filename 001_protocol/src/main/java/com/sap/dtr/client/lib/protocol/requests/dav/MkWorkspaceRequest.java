package com.sap.dtr.client.lib.protocol.requests.dav;

import com.sap.dtr.client.lib.protocol.requests.XMLRequest;

/**
 * @see DAVConnection#makeWorkspace(String)  
 */ 
public class MkWorkspaceRequest extends XMLRequest
{
    //----------  PUBLIC INTERFACE    ------------------------------------------------------------
    /**
     * @param workspacePath The path of a non-existing workspace name
     */
    public MkWorkspaceRequest ( String workspacePath )
    {
        // Built without a body; an XML error or multistatus reply is parsed by XMLRequest.
        super( "MKWORKSPACE", workspacePath );
    }
}
