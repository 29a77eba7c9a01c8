/*
 * Issues an HTTP PUT to a resource path or href, handing the base request the given body through
 * getBody.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.basis.Href;
import com.sap.dtr.console.basis.Path;

public class PutRequest extends HttpRequest {

	private final HttpBody body;

	public PutRequest(Session session, Path resourcePath, HttpBody body) {
		super(session, "PUT", resourcePath);
		this.body = body;
	}

	public PutRequest(Session session, Href href, HttpBody body) {
		super(session, "PUT", href);
		this.body = body;
	}

	protected HttpBody getBody() {
		return body;
	}
}
