package com.sap.dtr.client.lib.protocol.util;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.XMLReader;

/**
 * Creates the SAX readers that parse response bodies.
 */
public final class XMLReaderFactory
{
    private XMLReaderFactory ()
    {
    }

    /**
     * Creates a namespace-aware SAX reader (content handlers match elements by local name).
     * @return the reader
     * @throws IllegalStateException if no SAX parser is configured
     */
    public static XMLReader createXMLReader ()
    {
        try
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware( true );
            factory.setValidating( false );
            return factory.newSAXParser().getXMLReader();
        }
        catch ( Exception e )
        {
            throw new IllegalStateException( "No SAX parser available: " + e );
        }
    }
}
