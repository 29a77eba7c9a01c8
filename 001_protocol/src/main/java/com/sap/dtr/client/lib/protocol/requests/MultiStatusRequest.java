package com.sap.dtr.client.lib.protocol.requests;

import com.sap.dtr.client.lib.protocol.IRequestEntity;
import com.sap.dtr.client.lib.protocol.IResponse;
import com.sap.dtr.client.lib.protocol.IResponseEntity;
import com.sap.dtr.client.lib.protocol.entities.MultiStatusEntity;

/**
 * XMLRequest subclass for optimized memory handling.
 * This class is used internally to optimize the speed of e.g. a workspace sync.
 */
public class MultiStatusRequest extends XMLRequest
{
    /**
     * Handed to each MultiStatusEntity this request creates; null means no listener is attached.
     */
    private IResourceListener resourceListener;
    
    public MultiStatusRequest( String verb, String path )
    {
        super( verb, path );
    }
    
    public MultiStatusRequest( String verb, String path, IRequestEntity entity )
    {
        super( verb, path, entity );
    }
    
    /**
     * Set this before the response is parsed, because the listener is attached only when the
     * entity is created.
     */
    public void setMultiStatusResourceListener( IResourceListener listener )
    {
        resourceListener = listener;
    }
    
    protected IResponseEntity createResponseEntity( String path, IResponse response )
    {
        IResponseEntity entity = super.createResponseEntity( path, response );
        // Only 207 XML responses yield a MultiStatusEntity; error entities and null results are
        // returned untouched.
        if( resourceListener != null && MultiStatusEntity.isMultiStatusEntity( entity ) )
        {
            // We have a resourceListener specified
            // so we set it to the MultiStatusEntity
            MultiStatusEntity multiStatusEntity = ( MultiStatusEntity )entity;
            multiStatusEntity.setResourceListener( resourceListener );
        }
        
        return entity;
    }

}
