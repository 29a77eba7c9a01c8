package com.sap.dtr.client.lib.protocol.entities;

import com.sap.dtr.client.lib.protocol.IResponse;
import com.sap.dtr.client.lib.protocol.IResponseEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Entity of a response that holds what the headers of the response say about the body:
 * content type and its parameters, length, MD5 hash, entity tag and date of last
 * modification.
 */
public class ResponseEntityBase implements IResponseEntity
{
	private String contentType;

	private String mimeType;

	private List contentTypeParams = new ArrayList();

	private String contentCharset = "ISO-8859-1";

	private long contentLength = -1;

	private String contentMD5;

	private String entityTag;

	private String lastModified;

	/**
	 * Creates an entity that is not yet initialized from a response.
	 */
	protected ResponseEntityBase()
	{
	}

	/**
	 * Creates an entity initialized from the headers of the response.
	 */
	public ResponseEntityBase(IResponse response)
	{
		initialize(response);
	}

	public String getEntityType()
	{
		return "ResponseEntityBase";
	}

	public long getContentLength()
	{
		return contentLength;
	}

	public String getContentType()
	{
		return contentType;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public List getContentTypeParams()
	{
		return contentTypeParams;
	}

	public String getContentMD5()
	{
		return contentMD5;
	}

	public String getEntityTag()
	{
		return entityTag;
	}

	public String getLastModfied()
	{
		return lastModified;
	}

	public String getContentCharset()
	{
		return contentCharset;
	}

	/**
	 * Reads Content-Type (with its parameters), Content-Length, Content-MD5, ETag and
	 * Last-Modified from the response.
	 */
	public void initialize(IResponse response)
	{
		contentType = response.getContentType();
		contentLength = response.getContentLength();
		contentMD5 = response.getHeaderValue("Content-MD5");
		entityTag = response.getHeaderValue("ETag");
		lastModified = response.getHeaderValue("Last-Modified");
		contentTypeParams = new ArrayList();
		mimeType = contentType;
		if (contentType != null)
		{
			String[] items = contentType.split(";");
			mimeType = items[0].trim();
			for (int i = 1; i < items.length; i++)
			{
				String param = items[i].trim();
				if (param.length() == 0)
				{
					continue;
				}
				contentTypeParams.add(param);
				int eq = param.indexOf('=');
				if (eq > 0 && param.substring(0, eq).trim().equalsIgnoreCase("charset"))
				{
					String charset = param.substring(eq + 1).trim();
					if (charset.length() > 1 && charset.startsWith("\"") && charset.endsWith("\""))
					{
						charset = charset.substring(1, charset.length() - 1);
					}
					contentCharset = charset;
				}
			}
		}
	}
}
