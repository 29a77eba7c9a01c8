/*
 * Re-prints an XML stream to the console writer with two spaces of indentation per nesting level,
 * driven by the SAX callbacks that format() starts. startElement prints an opening tag and
 * finishes the previous one with ">" once it turns out to have a child, characters collects text,
 * and endElement closes the element. An element without children is closed on the same line as
 * "/>" or ">text</name>"; otherwise the closing tag goes on its own indented line. level, content,
 * subsequentEndElementCount and startElementTagCompleted carry this state between callbacks.
 */
package com.sap.dtr.console.formatters;

import com.sap.dtr.cmdlinefwk.ICommandLineResponseWriter;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlPrettyPrinter extends DefaultHandler
{
    private final ICommandLineResponseWriter writer;
    private final InputStream xml;

    public XmlPrettyPrinter(ICommandLineResponseWriter writer, InputStream xml)
    {
        this.writer = writer;
        this.xml = xml;
    }
    

    public void format()
    {
        try
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware( true );
            // do not resolve external entities or DTDs
            factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
            SAXParser saxParser = factory.newSAXParser();
            // This handler receives the callbacks; any configuration, parse or I/O failure is
            // rethrown unchecked.
            saxParser.parse( xml, this );
        }
        catch (ParserConfigurationException e)
        {
            throw new RuntimeException(e);
        }
        catch (SAXException e)
        {
            throw new RuntimeException(e);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Current depth level
     */
    private int level;
    private StringBuffer content = new StringBuffer();
    /**
     * Number of end tags since the last start tag; a value of 1 in endElement means the element
     * just closed had no child elements.
     */
    private int subsequentEndElementCount;
    /**
     * False while an opening tag has been printed without its closing ">".
     */
    private boolean startElementTagCompleted = true;

    
    private void indent()
    {
        for( int i =0; i< level; i++)
        {
            writer.print( "  " );
        }
    }
    
    
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        content.append( ch, start, length  );
    }

    public void startDocument()
        throws SAXException
    {
    }

    public void endDocument()
        throws SAXException
    {
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes)
        throws SAXException
    {
        // A start that directly follows another start is its parent's first child, so the parent's
        // tag is finished with ">" and a newline; after a sibling's end tag that was already done.
        if( !startElementTagCompleted && subsequentEndElementCount ==0 )
        {
            writer.println( ">" );
            startElementTagCompleted = true;
        }
        
        // Text seen before a child element is dropped, so only the text of elements without
        // children is printed.
        content.setLength( 0 );
        indent();
        writer.print( "<"+qName );
        startElementTagCompleted = false;

		for( int i =0; i< attributes.getLength(); i++ )
		{
			writer.print( " " );
			writer.print( attributes.getQName(i) );
			writer.print( "='" );
			// Values are printed as the parser reports them, inside single quotes.
			writer.print( attributes.getValue(i) );
			writer.print( "'" );
		}

        subsequentEndElementCount = 0;
        
        level++;
    }

    public void endElement(String uri, String localName, String qName)
        throws SAXException
    {
        level--;
        subsequentEndElementCount++;
        
        String s = content.toString();
        content = new StringBuffer(); 
        
        // Example: <a><b/><c>x</c></a> prints "<a>", then "  <b/>" and "  <c>x</c>", then "</a>"
        // unindented, because level is back to 0 and two end tags have followed the last start.
        if( subsequentEndElementCount==1 )
        {
            if (s.length() == 0)
            {
                writer.println( "/>"  );
            }
            else
            {
                writer.print( ">" );
                writer.print( s );
                writer.println( "</"+qName+">" );
            }
        }
        else
        {
            indent();
            writer.println( "</"+qName+">" );
        }
    }

}
