package com.sap.dtr.client.lib.protocol.requests.dav;

import com.sap.dtr.client.lib.protocol.IRequestEntity;
import com.sap.dtr.client.lib.protocol.entities.StringEntity;
import com.sap.dtr.client.lib.protocol.requests.XMLRequest;
import com.sap.dtr.client.lib.protocol.util.Encoder;

/**
 * CHECKOUT request for a resource in an activity. The server answers with the working
 * resource in the <code>Location</code> header.
 */
public class CheckoutRequest extends XMLRequest
{
    private String activity;
    private boolean applyToVersion;

    //----------  PUBLIC INTERFACE    ------------------------------------------------------------
    /**
     * @param path            The path of the resource to check out
     * @param activity        The path of the activity
     * @param applyToVersion  Whether to send <code>apply-to-version</code>
     */
    public CheckoutRequest ( String path, String activity, boolean applyToVersion )
    {
        super( "CHECKOUT", path );
        this.activity = activity;
        this.applyToVersion = applyToVersion;
    }

    /**
     * Returns the working resource: the <code>Location</code> header of the response.
     * @return the path or URL of the working resource, or <code>null</code>
     */
    public String getWorkingResource ()
    {
        return ( getResponse() != null ) ? getResponse().getHeaderValue( "Location" ) : null;
    }

    /**
     * Builds the body <code>&lt;checkout xmlns="DAV:"&gt;[&lt;apply-to-version/&gt;]
     * &lt;activity-set&gt;&lt;href&gt;activity&lt;/href&gt;&lt;/activity-set&gt;&lt;/checkout&gt;</code>.
     */
    protected IRequestEntity prepareRequestEntity ()
    {
        StringEntity body = new StringEntity( "text/xml", "UTF-8" );
        body.append( "<?xml version=\"1.0\" encoding=\"" ).append( ENCODING ).append( "\"?>" );
        body.append( "<checkout xmlns=\"DAV:\">" );
        if ( applyToVersion )
            body.append( "<apply-to-version/>" );
        body.append( "<activity-set><href>" ).append( Encoder.encodeXml( activity ) )
            .append( "</href></activity-set></checkout>" );
        setRequestEntity( body );
        return body;
    }
}
