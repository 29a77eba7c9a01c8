/*
 * Sends a REPORT to a workspace path that requests a collision preview for integrating one
 * activity. The constructor stores the activity href, and prepareRequestEntity wraps it in
 * XCM:collision-preview, integrate and source elements. The accessors read the resulting resources
 * from the multistatus response.
 */
package com.sap.dtr.client.lib.protocol.requests.xcm;

import com.sap.dtr.client.lib.protocol.IRequestEntity;
import com.sap.dtr.client.lib.protocol.XCM;
import com.sap.dtr.client.lib.protocol.entities.MultiStatusEntity;
import com.sap.dtr.client.lib.protocol.entities.ResourceElement;
import com.sap.dtr.client.lib.protocol.entities.StringEntity;
import com.sap.dtr.client.lib.protocol.requests.MultiStatusRequest;
import com.sap.dtr.client.lib.protocol.util.Encoder;

import java.util.Iterator;

public class CollisionPreviewReport extends MultiStatusRequest {
	private String source;

	public CollisionPreviewReport(final String workspacePath,
			final String activityHref) {
		super("REPORT", workspacePath);
		source = activityHref;
	}

	/**
	 * Returns 0 when MultiStatusEntity.valueOf yields no multistatus; getResource and getResources
	 * return null in that case.
	 */
	public int countResources() {
		MultiStatusEntity multiStat = MultiStatusEntity.valueOf(getResponse()
				.getEntity());
		if (multiStat != null) {
			return multiStat.countResources();
		} else {
			return 0;
		}
	}

	public ResourceElement getResource(final int i) {
		MultiStatusEntity multiStat = MultiStatusEntity.valueOf(getResponse()
				.getEntity());
		if (multiStat != null) {
			return multiStat.getResource(i);
		} else {
			return null;
		}
	}

	public Iterator getResources() {
		MultiStatusEntity multiStat = MultiStatusEntity.valueOf(getResponse()
				.getEntity());
		if (multiStat != null) {
			return multiStat.getResources();
		} else {
			return null;
		}
	}

	@Override
	public IRequestEntity prepareRequestEntity() {
		StringEntity body = null;
		String encoding = "utf-8";

		body = new StringEntity("text/xml", "UTF-8");
		body.append("<?xml version=\"1.0\" encoding=\"").append(encoding)
				.append("\"?>");
		body.append("<").append("XCM:").append("collision-preview");
		// DAV: is the default namespace, so the unprefixed href belongs to it; XCM.PREFIXED_XMLNS
		// binds the XCM prefix.
		body.append(" xmlns=\"DAV:\"").append(XCM.PREFIXED_XMLNS).append(">");

		body.append("<").append("XCM:").append("integrate>").append("<")
				.append("XCM:").append("source>").append("<href>");
		// The href is XML-escaped because it is placed as element text.
		body.append(Encoder.encodeXml(source));
		body.append("</href>").append("</").append("XCM:").append("source>").append("</").append("XCM:").append("integrate>");
		
		body.append("</").append("XCM:").append("collision-preview>");

		// The body is stored for sending and also returned to the caller.
		setRequestEntity(body);

		return body;
	}

}
