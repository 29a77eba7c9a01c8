/*
 * Sends MKFUSION to the given URI through the inherited XML request handling, with no body of its
 * own.
 */
package com.sap.dtr.client.lib.protocol.requests.xcm;

import com.sap.dtr.client.lib.protocol.requests.XMLRequest;

public class MkFusionRequest extends XMLRequest {

	public MkFusionRequest(String uri) {
		super("MKFUSION", uri);
	}
	
}
