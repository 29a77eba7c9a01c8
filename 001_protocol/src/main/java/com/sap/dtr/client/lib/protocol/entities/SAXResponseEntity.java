package com.sap.dtr.client.lib.protocol.entities;

import com.sap.dtr.client.lib.protocol.IResponse;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Base of the entities that are built by parsing an XML response body with SAX: the entity
 * is the content handler of the parser. The characters reported by the parser are collected
 * and taken with <code>getStringValue()</code>; all other callbacks do nothing.
 */
public abstract class SAXResponseEntity extends ResponseEntityBase implements ContentHandler
{
	private StringBuffer text = new StringBuffer();

	/**
	 * Creates an entity that is not initialized from a response.
	 */
	protected SAXResponseEntity()
	{
	}

	/**
	 * Creates an entity initialized from the headers of the response.
	 */
	protected SAXResponseEntity(IResponse response)
	{
		super(response);
	}

	/**
	 * Returns the characters collected since the last call, trimmed, and starts collecting anew.
	 * 
	 * @return the characters, or null if there were none but white space.
	 */
	protected String getStringValue()
	{
		String value = text.toString().trim();
		text.setLength(0);
		return (value.length() > 0) ? value : null;
	}

	public void characters(char[] ch, int start, int length) throws SAXException
	{
		text.append(ch, start, length);
	}

	public void startElement(String uri, String localName, String qName, Attributes atts)
		throws SAXException
	{
	}

	public void endElement(String uri, String localName, String qName) throws SAXException
	{
	}

	public void setDocumentLocator(Locator locator)
	{
	}

	public void startDocument() throws SAXException
	{
	}

	public void endDocument() throws SAXException
	{
	}

	public void startPrefixMapping(String prefix, String uri) throws SAXException
	{
	}

	public void endPrefixMapping(String prefix) throws SAXException
	{
	}

	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
	{
	}

	public void processingInstruction(String target, String data) throws SAXException
	{
	}

	public void skippedEntity(String name) throws SAXException
	{
	}
}
