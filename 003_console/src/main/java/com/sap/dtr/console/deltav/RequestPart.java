/*
 * Wraps an HTTP request as one part of a multipart message. It reuses the request's headers and
 * body and adds a content-id header plus a Request-Line header that carries the method and URI.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.basis.Codecs;

import java.util.Iterator;
import java.util.Map;

public class RequestPart implements IMultiPartPart {

	private static final String REQUEST_LINE = "Request-Line";
	
	private final HttpRequest request;

	private final HttpHeaders headers;

	private final HttpBody body;

	public RequestPart(String contentID, HttpRequest request) {
		this.request = request;
		
		// The two extra headers are added to the object the request returned; getContentID later
		// reads the content-id value back from it.
		this.headers = request.getHeaders();
		headers.add(new HttpHeader("content-id", contentID));
		headers.add(new HttpHeader(REQUEST_LINE, getRequestLine(request)));
		
		this.body = request.getBody();
	}

	private String getRequestLine(HttpRequest request) {
		StringBuffer buf = new StringBuffer();
		
		buf.append(request.getMethod());
		buf.append(" ");
		// Only the URI is URL-encoded as UTF8. Query keys and values are appended unchanged after
		// "?" and joined by "&", so a query map of x=1 and y=2 adds "?x=1&y=2", in the map's
		// iteration order.
		buf.append(Codecs.URLEncode(request.getHref().getUri(), "UTF8"));    //$NON-NLS-1$
		Map urlQueryParameters = request.getHref().getUrlQueryParameters();
		if (urlQueryParameters != null) {
			buf.append("?");
			for (Iterator it = urlQueryParameters.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry e = (Map.Entry)it.next();
				buf.append(((String)e.getKey())).append("=").append((String)e.getValue());    //$NON-NLS-1$
				if ( it.hasNext() )
					buf.append("&");
			}
		}
		return buf.toString();
	}

	public String getContentID() {
		return headers.get("content-id").value();
	}

	public HttpHeaders getHeaders() {
		return headers;
	}

	public HttpBody getBody() {
		return body;
	}

	public HttpRequest getRequest() {
		return request;
	}
}
