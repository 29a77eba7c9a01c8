package com.sap.dtr.client.lib.protocol.requests;

import com.sap.dtr.client.lib.protocol.HTTPException;
import com.sap.dtr.client.lib.protocol.IResponse;
import com.sap.dtr.client.lib.protocol.IResponseStream;
import com.sap.dtr.client.lib.protocol.entities.ResourceElement;

import java.io.IOException;

/**
 * Implementing this interface is required to get
 * notifications about responses of a request
 */
public interface IResourceListener
{
    /**
     * Is called to notify you of the received
     * response
     * 
     * @param response An <code>IResponse</code> object
     */
    public void notifyResponse( IResponse response );
    
    /**
     * Is called to notify you of a received status
     * object
     * 
     * @param resourceElement The <code>ResourceElement</code> with the data
     * @return A boolean value:
     *         <code>true</code> if the ResourceElement should NOT be kept
     *         <code>false</code> to temporarily keep the ResourceElement in the MultiStatusEntity
     * @exception HTTPException in case of an error occurs during the process
     */
    public boolean notifyResource( ResourceElement resourceElement, IResponseStream experimentalStream ) throws HTTPException, IOException;
}
