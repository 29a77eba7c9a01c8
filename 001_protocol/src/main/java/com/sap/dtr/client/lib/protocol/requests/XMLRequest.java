package com.sap.dtr.client.lib.protocol.requests;

import com.sap.dtr.client.lib.protocol.HTTPException;
import com.sap.dtr.client.lib.protocol.IRequestEntity;
import com.sap.dtr.client.lib.protocol.IResponse;
import com.sap.dtr.client.lib.protocol.IResponseEntity;
import com.sap.dtr.client.lib.protocol.IResponseParser;
import com.sap.dtr.client.lib.protocol.entities.ErrorEntity;
import com.sap.dtr.client.lib.protocol.entities.MultiStatusEntity;
import com.sap.dtr.client.lib.protocol.entities.SAXResponseEntity;
import com.sap.dtr.client.lib.protocol.entities.StringEntity;
import com.sap.dtr.client.lib.protocol.util.XMLReaderFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Intermediate superclass to all XML-based requests
 */
public class XMLRequest extends RequestBase implements IResponseParser
{
    public static final String      ENCODING = "utf-8";       //the default encoding for all XML request bodies
    
    /* SAX Xml reader, created lazily and reused by this request */
    private XMLReader               xmlReader;

    //----------  PUBLIC INTERFACE    ---------------------
    /**
     * This constructor sets as default the XML parser.
     * @param verb  Request verb (POST, GET...)
     * @param path  Path to the reource in MiniDAV server
     */
    public XMLRequest ( String verb, String path )
    {
        super( verb, path );
        // Registers this request as its own response parser, so parse() handles the body.
        setDefaultParser( this );
    }

    /**
     * This constructor sets as default the XML parser.
     * @param verb  Request verb (POST, GET...)
     * @param path  Path to the resource in MiniDAV server
     * @param requestEntity  <code>RequestEntity</code> object that contains the XML body
     */ 
    public XMLRequest ( String verb, String path, IRequestEntity requestEntity )
    {
        super( verb, path, requestEntity );
        setDefaultParser( this );
    }

    /**
     * @see RequestBase#clear()
     */ 
    public void clear ()
    {
        super.clear();
        // Re-registered after clear so a cleared request still parses XML responses.
        setDefaultParser( this );
    }
    
    /**
     * Parses the response that comes from the MiniDAV server
     * @param path      Path of the request.
     * @param response  The response that was returned from the MiniDAV server.
     * @return <code>IResponseEntity</code> object
     * @exception HTTPException
     */
    public IResponseEntity parse ( String path, IResponse response ) throws HTTPException
    {
        // A null entity means the body is not XML or the status is neither 4xx nor 207; the stream
        // is then left unread and null returned.
        IResponseEntity result = createResponseEntity( path, response );
        if ( result != null)
        {
            try
            {
                XMLReader parser = createXMLReader();
                // A null reader skips parsing, and the unfilled entity is returned as is.
                if(parser != null)
                {
                    // Every entity from createResponseEntity must implement ContentHandler; a
                    // failed cast is caught below and rethrown as HTTPException.
                    parser.setContentHandler( ( ContentHandler ) result );
                    InputSource s = new InputSource ( response.getStream() );
                    parser.parse( s );
                }
            }
            catch( Exception ex )
            {  	
                // Any failure, including SAX, I/O and cast errors, is wrapped with its cause.
                throw new HTTPException( "Parsing of the response body failed", ex );
            }
        }

        return result;

    }

    /**
     * Creates the SAX entity that handles an XML response body
     * @param path      Path of the request
     * @param response  The response that was returned
     * @return <code>IResponseEntity</code> object, or <code>null</code> if the response is not handled
     */
    protected IResponseEntity createResponseEntity( String path, IResponse response )
    {
        // 4xx XML bodies become ErrorEntity and 207 becomes MultiStatusEntity; 5xx, 2xx other than
        // 207 and non-XML responses yield null.
        SAXResponseEntity result = null;
        if ( response.isContentXML() )
        {
            int st = response.getStatus();
            if ( st >= 400 && st < 500 )
            {
                result = new ErrorEntity( response );
            }
            else if ( st == 207 )
            {
                result = new MultiStatusEntity( path, response );
            }
        }
        return result;
    }

    //----------  PRIVATE METHODS     ---------------------
    private XMLReader createXMLReader()
    {
        // Created once and shared by every parse() call on this request.
        if ( xmlReader == null )
            xmlReader = XMLReaderFactory.createXMLReader();

        return xmlReader;
    }
    
    //----------  HELPER METHODS     ---------------------
    public StringBuffer addOpeningTag ( StringEntity body, String tag, boolean isSAPNamespace )
    { return body.append( new StringBuffer(  ).append( "<" ).append( ( isSAPNamespace ) ? "XCM:" : "" ).append( tag ).append( ">" ).toString(  ) ); }
    
    public StringBuffer addClosingTag ( StringEntity body, String tag, boolean isSAPNamespace )
    { return body.append( new StringBuffer(  ).append( "</" ).append( ( isSAPNamespace ) ? "XCM:" : "" ).append( tag ).append( ">" ).toString(  ) ); }

    /**
     * Content is appended without escaping, so it must hold no markup characters. Example: tag
     * "a", content "x", flag true gives <XCM:a>x</XCM:a>.
     */
    public StringBuffer addStringInsideElement ( StringEntity body, String tag, String content, boolean isSAPNamespace )
    { return body.append( new StringBuffer(  ).append( "<" ).append( ( isSAPNamespace ) ? "XCM:" : "" ).append( tag ).append( ">" ).append( content ).append( "</" ).append( ( isSAPNamespace ) ? "XCM:" : "" ).append( tag ).append( ">" ).toString(  ) ); }
}
