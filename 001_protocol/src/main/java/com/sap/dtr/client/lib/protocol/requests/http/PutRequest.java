package com.sap.dtr.client.lib.protocol.requests.http;

import com.sap.dtr.client.lib.protocol.IRequestEntity;
import com.sap.dtr.client.lib.protocol.requests.RequestBase;

/**
 * Keep in mind to create proper input stream entities.
 */
public class PutRequest extends RequestBase {

	/**
	 * Creates a new PUT request for the specified resource. Logging of the
	 * request entity is disabled.
	 */
	public PutRequest(String path, IRequestEntity entity) {
		super("PUT", path, entity);
		// Turned off here, so no PUT built by this class logs its entity body.
		enableRequestEntityLog(false);
	}

}
