/*
 * Builds the body of a DAV expand-property REPORT. Each select property becomes a child of the
 * inherited top node, which the body itself never renders. prepareRequestEntity writes the XML
 * declaration and the expand-property root, appends each child of top in sibling order, and
 * installs the result as the request entity.
 */
package com.sap.dtr.client.lib.protocol.requests.dav;

import com.sap.dtr.client.lib.protocol.IRequestEntity;
import com.sap.dtr.client.lib.protocol.entities.StringEntity;
import com.sap.dtr.client.lib.protocol.requests.xcm.BaseReport;

/**
 * Request for a DAV expand-property report on a resource.
 */
public class ExpandPropertyReport extends BaseReport
{
    //----------  PUBLIC INTERFACE    ---------------------
    /**
     * Constructs an <code>ExpandPropertyReport</code> for expanding properties of a resource.
     * @param path a DTR collection item
     */
    public ExpandPropertyReport ( String path )
    {
        super( "REPORT", path );
    }    


    public void addSelectProperty (String selectProperty)
    {
        ExpandPropertyDef property = new ExpandPropertyDef( selectProperty );
        addPropertyExpand( property, null );
    }


    /**
     * Any prefix in selectProperty is stripped by ExpandPropertyDef; the namespace is kept only as
     * given.
     */
    public void addSelectProperty (String selectProperty, String namespace)
    {
        ExpandPropertyDef property = new ExpandPropertyDef( selectProperty, namespace );
        addPropertyExpand( property, null );
    }


    /**
     * Each entry is added without a namespace, in array order.
     */
    public void addSelectProperty (String[] selectPropertiesArr)
    {
        for (int i = 0; i < selectPropertiesArr.length; i++)
            addSelectProperty (selectPropertiesArr [i]);
    }

    /**
     * returns prepared Entity
     */
    public IRequestEntity prepareRequestEntity()
    {
        StringEntity body = null;

        body = new StringEntity( "text/xml", "UTF-8" );
        body.append( "<?xml version=\"1.0\" encoding=\"" ).append( "utf-8" ).append( "\"?>" );

        body.append( new StringBuffer().append( "<expand-property" )
        .append( " xmlns=\"DAV:\"" ).toString());


        // With no select properties, the body ends as an empty element: <expand-property
        // xmlns="DAV:"/>.
        if ( top.firstChild != null )
        {
            body.append( ">" );
            appendPropertyEntities( body );
            body.append( "</expand-property>" );
        }
        else
        {
            body.append( "/>" );
        }

        // The body is stored on the request as well as returned, so each call builds a fresh body
        // and replaces the stored one.
        setRequestEntity( body );

        return body;
    }


    public void appendPropertyEntities(StringEntity body)
    {
        if ( top.firstChild != null )
        {
            // The top node is a dummy!

            ExpandPropertyDef child = top.firstChild;
            // Each direct child of the dummy top is written by appendChildren, in sibling order.
            while( child != null )
            {
                appendChildren( body, child );
                child = child.next;
            }
        }

    } 
}
