package com.sap.dtr.client.lib.protocol.entities;

import com.sap.dtr.client.lib.protocol.IResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Entity of the XML body of an OPTIONS response (<code>DAV:options-response</code>): the
 * collection sets with their hrefs (for example <code>workspace-collection-set</code>) and the
 * <code>XCM:functionality-set</code>, whose <code>functionality</code> elements have a
 * <code>name</code> attribute and <code>option</code> children with a <code>name</code>
 * attribute.
 */
public class OptionEntity extends SAXResponseEntity
{
	private Map collectionSets = new HashMap();

	private List functionalitySet;

	private Map functionalities = new HashMap();

	private int depth;

	private Element collectionSet;

	private List options;

	/**
	 * Creates the entity for an OPTIONS response; the body is parsed with this entity as the
	 * content handler.
	 */
	public OptionEntity(IResponse response)
	{
		super(response);
	}

	public String getEntityType()
	{
		return "OptionEntity";
	}

	/**
	 * Returns the collection set with the given local name, for example
	 * "workspace-collection-set", with its hrefs as children; null if the response has none.
	 */
	public Element getCollectionsSet(String localName)
	{
		return (Element) collectionSets.get(localName);
	}

	/**
	 * Returns the names (Strings) of the functionalities, or null if the response has no
	 * functionality set.
	 */
	public List getFunctionalitySet()
	{
		return functionalitySet;
	}

	/**
	 * Returns the names (Strings) of the options of a functionality, or null if the
	 * functionality is not listed.
	 */
	public List getFunctionality(String name)
	{
		return (List) functionalities.get(name);
	}

	public void startElement(String uri, String localName, String qName, Attributes atts)
		throws SAXException
	{
		depth++;
		getStringValue();
		if (localName.equals("functionality-set"))
		{
			functionalitySet = new ArrayList();
		}
		else if (depth == 2)
		{
			collectionSet = new Element(localName, uri);
			collectionSets.put(localName, collectionSet);
		}
		else if (localName.equals("functionality") && functionalitySet != null)
		{
			String name = atts.getValue("name");
			options = new ArrayList();
			functionalitySet.add(name);
			functionalities.put(name, options);
		}
		else if (localName.equals("option") && options != null)
		{
			options.add(atts.getValue("name"));
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		if (depth == 2)
		{
			collectionSet = null;
		}
		else if (localName.equals("href") && collectionSet != null)
		{
			Element href = new Element(localName, uri);
			href.setValue(getStringValue());
			collectionSet.addChild(href);
		}
		else if (localName.equals("functionality"))
		{
			options = null;
		}
		depth--;
	}
}
