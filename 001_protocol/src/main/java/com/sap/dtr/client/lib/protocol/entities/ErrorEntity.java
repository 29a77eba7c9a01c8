package com.sap.dtr.client.lib.protocol.entities;

import com.sap.dtr.client.lib.protocol.IResponse;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Entity of an error response (4xx) with an XML body, usually a <code>DAV:error</code>
 * element. The condition of the error is the local name of the first child of the root
 * element, for example "cannot-modify-version-controlled-content"; if the root has no child
 * element, its text.
 */
public class ErrorEntity extends SAXResponseEntity
{
	private String condition;

	private int depth;

	/**
	 * Creates the entity for an error response; the body is parsed with this entity as the
	 * content handler.
	 */
	public ErrorEntity(IResponse response)
	{
		super(response);
	}

	/**
	 * Returns the condition of the error, or null.
	 */
	public String getCondition()
	{
		return condition;
	}

	public String getEntityType()
	{
		return "ErrorEntity";
	}

	public void startElement(String uri, String localName, String qName, Attributes atts)
		throws SAXException
	{
		depth++;
		if (depth == 2 && condition == null)
		{
			condition = localName;
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		if (depth == 1 && condition == null)
		{
			condition = getStringValue();
		}
		depth--;
	}
}
