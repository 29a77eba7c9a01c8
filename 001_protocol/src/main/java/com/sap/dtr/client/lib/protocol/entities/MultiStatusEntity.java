package com.sap.dtr.client.lib.protocol.entities;

import com.sap.dtr.client.lib.protocol.IResponse;
import com.sap.dtr.client.lib.protocol.IResponseEntity;
import com.sap.dtr.client.lib.protocol.requests.IResourceListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Entity of a multistatus (207) response body, as a list of resources.
 * <br><br>
 * Each <code>response</code> element becomes a <code>ResourceElement</code> per
 * <code>href</code>, with the status and <code>responsedescription</code> of the response (or,
 * if the description holds an <code>error</code> element, the local name of the error's
 * condition). The properties in the <code>prop</code> of each <code>propstat</code> become
 * <code>PropertyElement</code>s with the status of the propstat. A property's value is its
 * content, child elements included as markup; so a <code>response</code> nested in a property
 * (expand-property) stays in the value of that property.
 * <br><br>
 * An XCM <code>collision</code> element is read like a response: its <code>href</code> is the
 * path, and its other children (<code>workspace-version</code>, <code>vcr</code>,
 * <code>collision-type</code>, ...) become properties. Other children of a response are read
 * the same way.
 * <br><br>
 * Element names are matched by local name, whatever their namespace.
 */
public class MultiStatusEntity extends SAXResponseEntity
{
	private String requestPath;

	private List resources = new ArrayList();

	private IResourceListener listener;

	// parser state
	private int depth;

	private int resourceDepth = -1;

	private List hrefs;

	private String status;

	private String description;

	private List properties;

	private boolean inPropstat;

	private List propstatProperties;

	private String propstatStatus;

	private String propstatDescription;

	private boolean inProp;

	private PropertyElement property;

	private int propertyDepth = -1;

	private StringBuffer value;

	private int errorDepth = -1;

	private String errorCondition;

	/**
	 * Creates the entity for a multistatus response; the body is parsed with this entity as
	 * the content handler.
	 * 
	 * @param requestPath the path of the request.
	 * @param response the response.
	 */
	public MultiStatusEntity(String requestPath, IResponse response)
	{
		super(response);
		this.requestPath = requestPath;
	}

	/**
	 * Returns the entity as a multistatus entity.
	 * 
	 * @return the entity, or null if it is null or not a multistatus entity.
	 */
	public static MultiStatusEntity valueOf(IResponseEntity entity)
	{
		return isMultiStatusEntity(entity) ? (MultiStatusEntity) entity : null;
	}

	/**
	 * Tells whether the entity is a multistatus entity (false for null).
	 */
	public static boolean isMultiStatusEntity(IResponseEntity entity)
	{
		return entity instanceof MultiStatusEntity;
	}

	public String getEntityType()
	{
		return "MultiStatusEntity";
	}

	/**
	 * Returns the number of resources kept.
	 */
	public int countResources()
	{
		return resources.size();
	}

	/**
	 * Returns the resource at the given index, or null if there is none.
	 */
	public ResourceElement getResource(int index)
	{
		return (index >= 0 && index < resources.size()) ? (ResourceElement) resources.get(index) : null;
	}

	/**
	 * Returns an iterator over the resources kept (ResourceElements).
	 */
	public Iterator getResources()
	{
		return resources.iterator();
	}

	/**
	 * Sets a listener that is notified of each resource as soon as it is parsed (with
	 * <code>notifyResource(resource, null)</code>). A resource for which the listener returns
	 * true is not kept.
	 */
	public void setResourceListener(IResourceListener listener)
	{
		this.listener = listener;
	}

	public void characters(char[] ch, int start, int length) throws SAXException
	{
		if (property != null)
		{
			value.append(ch, start, length);
		}
		else
		{
			super.characters(ch, start, length);
		}
	}

	public void startElement(String uri, String localName, String qName, Attributes atts)
		throws SAXException
	{
		depth++;
		if (property != null)
		{
			// markup inside a property value
			value.append('<').append(qName);
			for (int i = 0; i < atts.getLength(); i++)
			{
				value.append(' ').append(atts.getQName(i)).append("=\"").append(atts.getValue(i)).append('"');
			}
			value.append('>');
			return;
		}
		if (resourceDepth < 0)
		{
			if (localName.equals("response") || localName.equals("collision"))
			{
				resourceDepth = depth;
				hrefs = new ArrayList();
				properties = new ArrayList();
				status = null;
				description = null;
				errorCondition = null;
			}
			return;
		}
		if (errorDepth > 0 && depth == errorDepth + 1 && errorCondition == null)
		{
			errorCondition = localName;
		}
		int level = depth - resourceDepth;
		if (level == 1 && localName.equals("propstat"))
		{
			inPropstat = true;
			propstatProperties = new ArrayList();
			propstatStatus = null;
			propstatDescription = null;
		}
		else if (level == 1 && !localName.equals("href") && !localName.equals("status")
			&& !localName.equals("responsedescription"))
		{
			startProperty(uri, qName);
		}
		else if (level == 2 && inPropstat && localName.equals("prop"))
		{
			inProp = true;
		}
		else if (level == 3 && inProp)
		{
			startProperty(uri, qName);
		}
		else if (localName.equals("error"))
		{
			errorDepth = depth;
		}
		getStringValue();
	}

	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		if (property != null && depth > propertyDepth)
		{
			value.append("</").append(qName).append('>');
		}
		else if (property != null)
		{
			property.setValue(value.toString().trim());
			(inProp ? propstatProperties : properties).add(property);
			property = null;
		}
		else if (resourceDepth > 0)
		{
			int level = depth - resourceDepth;
			if (level == 0)
			{
				endResource();
			}
			else if (level == 1 && localName.equals("href"))
			{
				String href = getStringValue();
				hrefs.add(href != null ? href : "");
			}
			else if (level == 1 && localName.equals("status"))
			{
				status = getStringValue();
			}
			else if (level == 1 && localName.equals("responsedescription"))
			{
				description = getStringValue();
				if (description == null)
				{
					description = errorCondition;
				}
			}
			else if (level == 1 && localName.equals("propstat"))
			{
				endPropstat();
			}
			else if (level == 2 && inPropstat && localName.equals("prop"))
			{
				inProp = false;
			}
			else if (level == 2 && inPropstat && localName.equals("status"))
			{
				propstatStatus = getStringValue();
			}
			else if (level == 2 && inPropstat && localName.equals("responsedescription"))
			{
				propstatDescription = getStringValue();
			}
			if (depth == errorDepth)
			{
				errorDepth = -1;
			}
		}
		depth--;
	}

	private void startProperty(String uri, String qName)
	{
		property = new PropertyElement(qName, uri);
		propertyDepth = depth;
		value = new StringBuffer();
	}

	private void endPropstat()
	{
		for (int i = 0; i < propstatProperties.size(); i++)
		{
			PropertyElement prop = (PropertyElement) propstatProperties.get(i);
			prop.setStatusCode(statusCode(propstatStatus));
			prop.setStatusDescription(propstatDescription != null ? propstatDescription
				: statusDescription(propstatStatus));
			properties.add(prop);
		}
		inPropstat = false;
		propstatProperties = null;
	}

	private void endResource() throws SAXException
	{
		resourceDepth = -1;
		if (hrefs.isEmpty())
		{
			hrefs.add(requestPath);
		}
		for (int i = 0; i < hrefs.size(); i++)
		{
			ResourceElement resource = new ResourceElement((String) hrefs.get(i));
			resource.setStatusCode(statusCode(status));
			resource.setStatusDescription(description != null ? description : statusDescription(status));
			for (int j = 0; i == 0 && j < properties.size(); j++)
			{
				resource.addChild((PropertyElement) properties.get(j));
			}
			boolean drop = false;
			if (listener != null)
			{
				try
				{
					drop = listener.notifyResource(resource, null);
				}
				catch (Exception e)
				{
					throw new SAXException(e);
				}
			}
			if (!drop)
			{
				resources.add(resource);
			}
		}
	}

	/**
	 * Returns the code of a status line like "HTTP/1.1 200 OK" (or "200 OK"), or 0.
	 */
	private static int statusCode(String statusLine)
	{
		String rest = statusWithoutVersion(statusLine);
		int space = rest.indexOf(' ');
		try
		{
			return Integer.parseInt(space < 0 ? rest : rest.substring(0, space));
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/**
	 * Returns the reason phrase of a status line like "HTTP/1.1 200 OK", or null.
	 */
	private static String statusDescription(String statusLine)
	{
		String rest = statusWithoutVersion(statusLine);
		int space = rest.indexOf(' ');
		return space < 0 ? null : rest.substring(space + 1).trim();
	}

	private static String statusWithoutVersion(String statusLine)
	{
		if (statusLine == null)
		{
			return "";
		}
		String rest = statusLine.trim();
		int space = rest.indexOf(' ');
		return (rest.startsWith("HTTP/") && space > 0) ? rest.substring(space + 1).trim() : rest;
	}
}
