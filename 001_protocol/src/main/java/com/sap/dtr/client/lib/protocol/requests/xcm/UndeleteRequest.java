package com.sap.dtr.client.lib.protocol.requests.xcm;

import com.sap.dtr.client.lib.protocol.IRequestEntity;
import com.sap.dtr.client.lib.protocol.entities.StringEntity;
import com.sap.dtr.client.lib.protocol.requests.XMLRequest;
import com.sap.dtr.client.lib.protocol.util.Encoder;

/**
 *
 * An UndeleteRequest undeletes a resource, which had
 * been previously marked as deleted.
 *
 */
public class UndeleteRequest extends XMLRequest {

	private String destination;
	private String activity;
	
	/**
	 * Constructs an <code>UndeleteRequest</code> with the
	 * activity path parameter-set and a default request entity. 
	 */
	public UndeleteRequest(String path, String activity) {
		super("UNDELETE",path);
		setActivity(activity);
	}

	/**
	 * Constructs an <code>UndeleteRequest</code> with the
	 * activity path and destination headers set and a default request entity. 
	 */
	public UndeleteRequest(String path, String activity, String destination) {
		this(path,activity);
		setDestination(destination);
	}

	public void setActivity(String activity) {
		this.activity = activity;
	}
	
	/**
	 * The destination goes only into the header and never into the body.
	 */
	public void setDestination(String destination) {
		this.destination = destination;
		setHeader("Destination",destination);
	}
	/**
	 * Internal use only.
	 * Make request-specific modifications of the request entity
	 */
    @Override
	@SuppressWarnings("deprecation")
    public IRequestEntity prepareRequestEntity()
	{
		StringEntity body = null;

		body = new StringEntity("text/xml", "UTF-8");
		body.append(
			"<?xml version=\"1.0\" encoding=\"")
			.append("utf-8")
			.append("\"?>");

		body
			.append("<checkout")
			.append(" xmlns=\"DAV:\"")
			.append("><apply-to-version/><activity-set><href>");
		body.append(Encoder.encodeXml(activity));
		body.append("</href></activity-set></checkout>");

		setRequestEntity(body);
		return (body);
	}

}
