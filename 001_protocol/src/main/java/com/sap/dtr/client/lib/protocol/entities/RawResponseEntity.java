package com.sap.dtr.client.lib.protocol.entities;

import com.sap.dtr.client.lib.protocol.IResponse;
import com.sap.dtr.client.lib.protocol.IResponseEntity;

import java.io.InputStream;

/**
 * Body representing a raw response stream.
 */
public class RawResponseEntity extends ResponseEntityBase implements IResponseEntity 
{
	private InputStream in;

	public RawResponseEntity(IResponse response) 
	{
		super(response);
		// The stream is captured once here, and getContents returns this same object every time,
		// so callers share one read position.
		this.in = response.getStream();
	}

	public String getEntityType() 
	{
		return "RawResponseEntity";
	}

	/**
	 * Returns a stream object that lets read content from
	 * the body sent by the server. 
	 */
	public InputStream getContents() 
	{
		return in;
	}
}
