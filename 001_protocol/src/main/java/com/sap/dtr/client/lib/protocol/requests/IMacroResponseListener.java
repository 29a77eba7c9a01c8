package com.sap.dtr.client.lib.protocol.requests;

import com.sap.dtr.client.lib.protocol.IResponse;

/**
 * Implementing this interface is required to get
 * notifications about responses of a macro request
 */
public interface IMacroResponseListener
{
    /**
     * Is called to notify you of the received
     * response
     * 
     * @param response  An <code>IResponse</code> object
     */
    public void receivedResponse( IResponse response );
    
    /* Is called in case the whole transaction has succeded. No responses are included. */
    public void transactionSuccedded();
    
    /**
     * Is called in case the whole transaction has succeded
     * Any failed responses are not included
     * 
     * @param responses An <code>IResponse</code> array. 
     */
    public void transactionSuccedded( IResponse[] responses );
    
    /**
     * Is called when one of the requests has failed.
     * 
     * @param request  The <code>IResponse</code> of the request that was executed
     * @param response The <code>IResponse</code> object that was rejected
     */    
    public void transactionFailed( IResponse request, IResponse response );
    
    /**
     * Is called when the complete macro has finished
     * 
     * @param status An <code>IMacroStatus</code> object 
     */
    public void macroFinished( IMacroStatus status );

}
