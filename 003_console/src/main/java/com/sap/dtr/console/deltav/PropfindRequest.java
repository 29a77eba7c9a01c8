/*
 * Builds a WebDAV PROPFIND request for a resource path or href, with a Depth header and an XML
 * body. When a property list is given, the body asks for those properties. Otherwise it asks
 * either for property names only or for all properties. The namespaces of the listed properties
 * are registered on the builder before the propfind element is opened.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.basis.Href;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.basis.xml.IXmlBuilder;
import com.sap.dtr.console.namespace.Namespace;
import com.sap.dtr.console.namespace.PropertyName;
import com.sap.dtr.console.namespace.PropertyNamesList;

import java.util.Iterator;

public class PropfindRequest extends HttpXmlRequest {

	private PropertyNamesList propertyNames = null;
	
	private String depth = "infinite";
	
	private boolean propname = false;

	public PropfindRequest(Session session, Path resourcePath, String depth, PropertyNamesList propertyNames) {
		this(session, resourcePath, depth);
		this.propertyNames = propertyNames;
	}

	public PropfindRequest(Session session, Path resourcePath, String depth, boolean propname) {
		this(session, resourcePath, depth);
		this.propname = propname;
	}

	public PropfindRequest(Session session, Href href, String depth, PropertyNamesList propertyNames) {
		super(session, "PROPFIND", href);
		this.depth = depth;
		this.propertyNames = propertyNames;
	}

	private PropfindRequest(Session session, Path resourcePath, String depth) {
		super(session, "PROPFIND", resourcePath);
		this.depth = depth;
	}

	/**
	 * The depth string is sent exactly as the constructor received it.
	 */
	protected void getRequestSpecificHeaders(HttpHeaders headers) {
		headers.add(new HttpHeader("Depth", depth));
	}

	protected void writeXml(IXmlBuilder b) {
		addNamespaces(b);
		
		b.open_DAV_propfind();
		
		// With no property list, the propname flag chooses between a propname and an allprop
		// request; the Href constructor never sets the flag, so it stays false there and yields
		// allprop.
		if (propertyNames == null) {
			if (propname)
				b.empty_DAV_propname();
			else
				b.empty_DAV_allprop();
		} else {
			b.open_DAV_prop()
				.emptyPropertyTags(propertyNames)
				.close_DAV_prop();
		}
		
		b.close_DAV_propfind();
	}

	/**
	 * Registers each listed property's namespace with the builder; writeXml calls this before
	 * writing any element, and with no property list nothing is registered.
	 */
	private void addNamespaces(IXmlBuilder b) {
		if (propertyNames != null) {
			for (Iterator it = propertyNames.iterator(); it.hasNext(); ) {
				PropertyName pn = (PropertyName)it.next();
				Namespace ns = pn.getNamespace();
				b.withNamespace(ns);
			}
		}
	}
}
