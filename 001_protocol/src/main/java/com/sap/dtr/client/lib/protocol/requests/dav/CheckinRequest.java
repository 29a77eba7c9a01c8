package com.sap.dtr.client.lib.protocol.requests.dav;

import com.sap.dtr.client.lib.protocol.entities.MultiStatusEntity;
import com.sap.dtr.client.lib.protocol.requests.MultiStatusRequest;

import java.util.Collections;
import java.util.Iterator;

/**
 * CHECKIN request for a working resource or an activity. The server answers with a
 * multistatus that lists the checked-in resources.
 */
public class CheckinRequest extends MultiStatusRequest
{
    //----------  PUBLIC INTERFACE    ------------------------------------------------------------
    /**
     * @param path The path of a working resource or of an activity
     */
    public CheckinRequest ( String path )
    {
        super( "CHECKIN", path );
    }

    /**
     * Returns the resources of the multistatus response.
     * @return an iterator over <code>ResourceElement</code>s; empty if the response is not a
     *         multistatus
     */
    public Iterator getResources ()
    {
        MultiStatusEntity entity = ( getResponse() != null ) ?
            MultiStatusEntity.valueOf( getResponse().getEntity() ) : null;
        return ( entity != null ) ? entity.getResources() : Collections.EMPTY_LIST.iterator();
    }
}
