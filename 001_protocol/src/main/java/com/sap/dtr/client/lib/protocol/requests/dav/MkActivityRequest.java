package com.sap.dtr.client.lib.protocol.requests.dav;

import com.sap.dtr.client.lib.protocol.requests.XMLRequest;

/**
 * @see DAVConnection#makeActivity(String) 
 */
public class MkActivityRequest extends XMLRequest
{
    //----------  PUBLIC INTERFACE    ------------------------------------------------------------
    /**
     * @param activityPath The path of a non-existing activity name
     */
    public MkActivityRequest ( String activityPath )
    {
        // Built without a body; an XML error or multistatus reply is parsed by XMLRequest.
        super( "MKACTIVITY", activityPath );
    }
}
