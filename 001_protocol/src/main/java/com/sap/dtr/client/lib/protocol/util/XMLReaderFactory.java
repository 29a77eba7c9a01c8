package com.sap.dtr.client.lib.protocol.util;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.XMLReader;

/**
 * Creates the SAX readers that parse response bodies.
 */
public final class XMLReaderFactory
{
    /**
     * No instances: the class only holds the static factory method.
     */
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
            // The content handlers match elements by namespace and local name, so a reader that is
            // not namespace-aware would find no elements.
            factory.setNamespaceAware( true );
            factory.setValidating( false );
            factory.setFeature( XMLConstants.FEATURE_SECURE_PROCESSING, true );
            // These features stop a response body from making the parser read external entities or
            // DTDs that it names.
            factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
            return factory.newSAXParser().getXMLReader();
        }
        catch ( Exception e )
        {
            // This catches, among others, a parser that does not recognize one of the features
            // above, because setFeature throws for an unknown feature.
            throw new IllegalStateException( "No SAX parser available: " + e );
        }
    }
}
