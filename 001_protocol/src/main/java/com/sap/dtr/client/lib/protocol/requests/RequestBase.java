package com.sap.dtr.client.lib.protocol.requests;

import com.sap.dtr.client.lib.protocol.HTTPException;
import com.sap.dtr.client.lib.protocol.Header;
import com.sap.dtr.client.lib.protocol.IConnection;
import com.sap.dtr.client.lib.protocol.IRequest;
import com.sap.dtr.client.lib.protocol.IRequestEntity;
import com.sap.dtr.client.lib.protocol.IResponse;
import com.sap.dtr.client.lib.protocol.IResponseEntity;
import com.sap.dtr.client.lib.protocol.IResponseParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Superclass to all requests: method, path, headers and request entity, and after
 * <code>perform()</code> the response together with the entity that the parser of the request
 * made of it.
 */
public class RequestBase implements IRequest
{
    private String                  method;
    private String                  path;
    private List                    headers = new ArrayList();
    private IRequestEntity          requestEntity;
    private IResponseParser         parser;
    private IResponse               response;
    private IResponseEntity         responseEntity;
    private boolean                 requestEntityLog = true;
    private boolean                 responseEntityLog = true;

    //----------  PUBLIC INTERFACE    ---------------------
    /**
     * Creates a request without entity.
     * @param method  Request method (PUT, MKCOL...)
     * @param path    Path to the resource
     */
    public RequestBase ( String method, String path )
    {
        this( method, path, null );
    }

    /**
     * Creates a request.
     * @param method         Request method (PUT, MKCOL...)
     * @param path           Path to the resource
     * @param requestEntity  The body of the request, or <code>null</code>
     */
    public RequestBase ( String method, String path, IRequestEntity requestEntity )
    {
        this.method = method;
        this.path = path;
        setRequestEntity( requestEntity );
    }

    /**
     * @see IRequest#getMethod()
     */
    public String getMethod ()
    {
        return method;
    }

    /**
     * @see IRequest#getPath()
     */
    public String getPath ()
    {
        return path;
    }

    /**
     * Returns the request entity: the one that <code>prepareRequestEntity()</code> builds, if
     * it builds one, otherwise the one set.
     */
    public IRequestEntity getRequestEntity ()
    {
        IRequestEntity prepared = prepareRequestEntity();
        return ( prepared != null ) ? prepared : requestEntity;
    }

    /**
     * Sets the request entity; Content-Type and Content-Length headers are set from it.
     * @param requestEntity  The body of the request, or <code>null</code> for none
     */
    public void setRequestEntity ( IRequestEntity requestEntity )
    {
        this.requestEntity = requestEntity;
        removeHeader( "Content-Type" );
        removeHeader( "Content-Length" );
        if ( requestEntity != null )
        {
            if ( requestEntity.getContentType() != null )
                setHeader( "Content-Type", requestEntity.getContentType() );
            setHeader( "Content-Length", Long.toString( requestEntity.getContentLength() ) );
        }
    }

    /**
     * @see IRequest#getHeader(String)
     */
    public Header getHeader ( String name )
    {
        return Header.find( headers, name );
    }

    /**
     * @see IRequest#getHeaderNames()
     */
    public Iterator getHeaderNames ()
    {
        return Header.names( headers );
    }

    /**
     * Sets a header, replacing a header of the same name.
     */
    public void setHeader ( String name, String value )
    {
        Header.set( headers, new Header( name, value ) );
    }

    /**
     * Removes the header of the given name, if there is one.
     */
    public void removeHeader ( String name )
    {
        headers.remove( Header.find( headers, name ) );
    }

    /**
     * Sets the parser that <code>afterPerform()</code> applies to the response.
     */
    public void setDefaultParser ( IResponseParser parser )
    {
        this.parser = parser;
    }

    /**
     * Sends this request thru the connection and parses the response (see
     * <code>afterPerform()</code>).
     * @param connection  The connection to the server
     * @return the response
     */
    public IResponse perform ( IConnection connection ) throws IOException, HTTPException
    {
        IResponse result = connection.send( this );
        afterPerform( getPath(), result );
        return result;
    }

    /**
     * Keeps the response, lets the parser of this request (if any) make an entity of it, and
     * attaches that entity to the response. A body that the parser leaves unread stays for
     * the caller to read.
     * @see IRequest#afterPerform(String, IResponse)
     */
    public void afterPerform ( String path, IResponse response ) throws IOException, HTTPException
    {
        this.response = response;
        this.responseEntity = null;
        if ( parser != null )
        {
            responseEntity = parser.parse( path, response );
            response.setEntity( responseEntity );
        }
    }

    /**
     * Returns the response of the last <code>perform()</code>, or <code>null</code>.
     */
    public IResponse getResponse ()
    {
        return response;
    }

    /**
     * Returns the entity that the parser made of the last response, or <code>null</code>.
     */
    public IResponseEntity getResponseEntity ()
    {
        return responseEntity;
    }

    /**
     * Forgets the response, its entity and the parser.
     */
    public void clear ()
    {
        response = null;
        responseEntity = null;
        parser = null;
    }

    /**
     * Tells whether the request entity may be written to traces (default: true).
     */
    public void enableRequestEntityLog ( boolean enable )
    {
        requestEntityLog = enable;
    }

    /**
     * Tells whether the response entity may be written to traces (default: true).
     */
    public void enableResponseEntityLog ( boolean enable )
    {
        responseEntityLog = enable;
    }

    //----------  PROTECTED METHODS   ---------------------
    /**
     * Builds the request entity from the settings of this request; called by
     * <code>getRequestEntity()</code> each time. Subclasses that build their body override it.
     * @return the entity built, or <code>null</code> to send the entity set (if any)
     */
    protected IRequestEntity prepareRequestEntity ()
    {
        return null;
    }
}
