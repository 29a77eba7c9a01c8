package com.sap.dtr.client.lib.protocol.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * A generic XML element of a response body: name, namespace, text value and child elements,
 * for example a collection set with its hrefs.
 */
public class Element
{
	private String name;

	private String namespaceURI;

	private String value;

	private List children;

	/**
	 * Creates an element.
	 * 
	 * @param name the (qualified or local) name of the element.
	 * @param namespaceURI the namespace of the element.
	 */
	public Element(String name, String namespaceURI)
	{
		this.name = name;
		this.namespaceURI = namespaceURI;
	}

	/**
	 * Returns the name of this element, as given.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Returns the text value of this element, or null.
	 */
	public String getValue()
	{
		return value;
	}

	/**
	 * Returns the child elements, or null if there are none.
	 */
	public List getChildren()
	{
		return children;
	}

	/**
	 * Sets the text value of this element.
	 */
	public void setValue(String value)
	{
		this.value = value;
	}

	/**
	 * Adds a child element.
	 */
	public void addChild(Element child)
	{
		if (children == null)
		{
			children = new ArrayList();
		}
		children.add(child);
	}
}
