package com.sap.dtr.client.lib.protocol.entities;

/**
 * A property of a resource as reported by the server, with the status of the property and
 * its value.
 */
public class PropertyElement extends Element
{
	private int statusCode;

	private String statusDescription;

	/**
	 * Creates a property.
	 * 
	 * @param qualifiedName the name of the property, for example "XCM:path".
	 * @param namespaceURI the namespace of the property.
	 */
	public PropertyElement(String qualifiedName, String namespaceURI)
	{
		super(qualifiedName, namespaceURI);
	}

	/**
	 * Returns the status code of the property, for example 200 or 404.
	 */
	public int getStatusCode()
	{
		return statusCode;
	}

	/**
	 * Sets the status code of the property, for example 200 or 404.
	 */
	public void setStatusCode(int statusCode)
	{
		this.statusCode = statusCode;
	}

	/**
	 * Sets the description of the status.
	 */
	public void setStatusDescription(String statusDescription)
	{
		this.statusDescription = statusDescription;
	}
}
