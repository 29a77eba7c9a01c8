package com.sap.dtr.client.lib.protocol.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * A resource as reported by the server (for example a <code>response</code> of a
 * multistatus): its path, its status and its properties.
 */
public class ResourceElement
{
	private String path;

	private int statusCode;

	private String statusDescription;

	private List properties = new ArrayList();

	/**
	 * Creates a resource.
	 * 
	 * @param path the path (href) of the resource.
	 */
	public ResourceElement(String path)
	{
		this.path = path;
	}

	/**
	 * Returns the path (href) of the resource.
	 */
	public String getPath()
	{
		return path;
	}

	/**
	 * Returns the status code of the resource, for example 200 (0 if none was given).
	 */
	public int getStatusCode()
	{
		return statusCode;
	}

	/**
	 * Returns the properties of the resource (PropertyElements).
	 */
	public List getProperties()
	{
		return properties;
	}

	/**
	 * Sets the status code of the resource, for example 200.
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

	/**
	 * Adds a property of the resource.
	 */
	public void addChild(PropertyElement property)
	{
		properties.add(property);
	}
}
