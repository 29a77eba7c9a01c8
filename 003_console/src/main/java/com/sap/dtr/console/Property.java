package com.sap.dtr.console;

import com.sap.dtr.console.basis.Href;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.deltav.ResponseStatus;
import com.sap.dtr.console.deltav.Session;
import com.sap.dtr.console.namespace.PropertyName;
import com.sap.dtr.console.namespace.PropertyNamesList;

import java.io.IOException;
import java.text.MessageFormat;

/**
 * A Property is a value of a PropertyName as returned by a DeltaV server.
 * This class wraps a plain java.lang.Object.
 * The value may be of the following java classes
 * <ul>
 * 	<li>Href[] : For hrefs</li>
 * 	<li>String : For strings</li>
 * 	<li>...</li>
 * </ul>
 */
public class Property {

	private final PropertyName name;
	private final Object value;
	private final ResponseStatus status;

	public Property(PropertyName name, Object value, ResponseStatus status) {
		this.name = name;
		this.value = value;
		this.status = status;
	}
	
	/**
	 * If the fetch operation is unsuccessful for a given property,
	 * the response status is the status of the Propfind response entry for the property.
	 * If the fetch operation is successful for a given property,
	 * the response status is 200.
	 */
	public ResponseStatus getDeltaVStatus() {
		return status;
	}

	public PropertyName getName() {
		return name;
	}
	
	public Object getValue() {
		return value;
	}

	public String getValueAsString() {
		verifyValueClass(String.class);
		return (String) value;
	}
	
	public boolean getValueAsBoolean() {
		// Matches "T" or "F" ignoring case; any other string throws. A non-String value fails in
		// verifyValueClass first.
		if (getValueAsString().equalsIgnoreCase("T"))
			return true;
		else if (getValueAsString().equalsIgnoreCase("F"))
			return false;
		else
			throw new IllegalStateException(MessageFormat.format(Messages.getString("Property.ValueOfPropertyIsNotBoolean_Exception"), //$NON-NLS-1$
					new Object[] { name.qName() }));
	}

	public Href[] getValueAsHrefs() {
		// An empty string stands for an empty href list, so it yields an empty array instead of
		// failing the class check.
		if ("".equals(value)) {
			return new Href[] {};
		} else
		verifyValueClass(Href[].class);
		return (Href[]) value;
	}
	
	public Path[] getValueAsPaths() {
		if ("".equals(value)) {
			return new Path[] {};
		} else
		verifyValueClass(Href[].class);
		Href[] hrefs = (Href[]) value;
		Path[] paths = new Path[hrefs.length];
		for (int i = 0; i < hrefs.length; i++) {
			paths[i] = hrefs[i].getPath();
		}
		return paths;
	}

	public IResource[] getValueAsResources(Session session, PropertyNamesList pnl) throws ResponseParsingException, IOException {
		Path[] paths = getValueAsPaths();
		IResource[] resources = new IResource[paths.length];
		for (int i = 0; i < paths.length; i++) {
			// Calls Resource.fetchResource once per path, so n hrefs cost n fetches.
			resources[i] = Resource.fetchResource(session, paths[i], pnl);		
		}
		return resources;
	}

	/**
	 * Returns null for an empty string or an empty array, and the single href for one entry.
	 * Throws for two or more.
	 */
	public Href getValueAsHref() {
		if ("".equals(value)) {
			return null;
		} else
		verifyValueClass(Href[].class);
		Href[] hrefs = (Href[]) value;
		if (hrefs.length == 0) {
			return null;
		}
		if (hrefs.length == 1) {
			return hrefs[0];
		}
		throw new IllegalStateException(MessageFormat.format(Messages.getString("Property.ValueContainsMoreThanOneHref_Exception"), //$NON-NLS-1$
				new Object[] { name.qName() }));
	}
	
	public Path getValueAsPath() {
		Href href = getValueAsHref();
		if (href != null) {
			return href.getPath();
		}
		return null;
	}
		
	private void verifyValueClass(Class clazz) {
		// The value must be non-null here, or getClass() throws.
		if (clazz.isAssignableFrom(value.getClass())) {
			return;
		} else {
			throw new IllegalStateException(MessageFormat.format(Messages.getString("Property.ValueIsUnexpectedClass_Exception"), //$NON-NLS-1$
				new Object[] { name.qName(), clazz.getName(), value.getClass().getName(), }));
		}
	}
	
	/**
	 * hashCode and equals use only the name. Two properties with the same name but different
	 * values are equal, so a set keeps one per name.
	 */
	public int hashCode() {
		return name.hashCode();
	}
	
	public String toString() {
		return name.toString() + "=" + value.toString();
	}

	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof Property) || name == null || ((Property)obj).name == null) {
			return false;
		} 
		Property p = (Property) obj;
		return p.name.equals(name);
	}

}
