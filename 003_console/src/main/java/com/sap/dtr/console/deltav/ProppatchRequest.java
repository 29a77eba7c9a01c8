/*
 * Builds a WebDAV PROPPATCH body that sets and/or removes properties on one resource. Settings map
 * property names to values, and removals list property names. addNamespaces registers every
 * namespace both inputs use before the propertyupdate element is opened, and the set block is
 * always written before the remove block.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.console.basis.Href;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.basis.xml.IXmlBuilder;
import com.sap.dtr.console.namespace.Namespace;
import com.sap.dtr.console.namespace.PropertyName;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;

public class ProppatchRequest extends HttpXmlRequest {
	private final Map propertySettings;
	private final PropertyName[] propertyRemovals;

	public ProppatchRequest(Session session, Path resourcePath, Map propertySettings, PropertyName[] propertyRemovals) {
		super(session, "PROPPATCH", resourcePath);
		
		this.propertySettings = propertySettings;
		this.propertyRemovals = propertyRemovals;	
	}

	protected void writeXml(IXmlBuilder b) {
		// At least one of the two inputs must be given; with both null, a CommandLineException
		// naming the set and remove options is thrown instead of sending an empty update.
		if ( (propertySettings == null) && (propertyRemovals == null) ) 
			throw new CommandLineException(
				MessageFormat.format(
					Messages.getString("ProppatchRequest.EitherOfTheOptionsHasToBeSpecified_Exception"), //$NON-NLS-1$
					new String[]{"set", "remove"})
			);
		
		addNamespaces(b);
		
		b.open_DAV_propertyupdate();
		
		if (propertySettings != null) {
			b.open_DAV_set();
			for (Iterator it = propertySettings.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry e = (Map.Entry)it.next();
				PropertyName name = (PropertyName)e.getKey();
				Object value = e.getValue();
				
				// Each setting gets its own prop element inside the single set element.
				b.open_DAV_prop();
				// A null value writes an empty property tag for that name.
				if (value == null) {
					b.emptyPropertyTag(name);
				} else {
					b.openPropertyTag(name);
					// Href values are wrapped in a DAV href element and strings become plain text.
					// An Href array becomes one href element per entry, so an empty array writes
					// none. Any other value type leaves the property tag with no content.
					if (value instanceof Href) {
						b.open_DAV_href().text(((Href)value).toString()).close_DAV_href();
					} else if (value instanceof String) {
						b.text(value.toString());
					} else if (value instanceof Href[]) {
						Href[] hrefs = (Href[])value;
						for (int i = 0; i < hrefs.length; i++)
							b.open_DAV_href().text(hrefs[i].toString()).close_DAV_href();
					}
					b.closePropertyTag(name);
				}
				
				b.close_DAV_prop();
			}
			b.close_DAV_set();
		}
		
		if (propertyRemovals != null) {
			// All removals share one prop element inside a single remove element, each as an empty
			// property tag.
			b.open_DAV_remove().open_DAV_prop();
			for (int i = 0; i < propertyRemovals.length; i++)
				b.emptyPropertyTag(propertyRemovals[i]);
			b.close_DAV_prop().close_DAV_remove();
		}
		
		b.close_DAV_propertyupdate();
	}

	/**
	 * Namespaces come from the keys of the settings map and from every removal, so values never
	 * add namespaces.
	 */
	private void addNamespaces(IXmlBuilder b) {
		if (propertySettings != null) {
			for (Iterator it = propertySettings.keySet().iterator(); it.hasNext(); ) {
				PropertyName name = (PropertyName)it.next();
				Namespace ns = name.getNamespace();
				b.withNamespace(ns);
			}
		}
		
		if (propertyRemovals != null) {
			for (int i = 0; i < propertyRemovals.length; i++) {
				Namespace ns = propertyRemovals[i].getNamespace();
				b.withNamespace(ns);
			}
		}
	}
}
