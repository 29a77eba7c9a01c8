package com.sap.dtr.console;

import com.sap.dtr.console.deltav.ResponseStatus;
import com.sap.dtr.console.namespace.PropertyName;

/**
* Adds behavior to the basic Property class by introducing the possibility of
* getting its values as Resources.
*/
public class ExpandedProperty extends Property {

	private Resource[] resources;

	public ExpandedProperty(PropertyName name, Resource[] value, ResponseStatus status) { 
		super(name, value, status);
		// Stored as passed, so getValueAsResources() returns this same array reference and
		// callers' changes to it show up here.
		this.resources = value; 
	}

	/** 
	 * Returns the property value as an array of {@link Resource} objects.
	 *	
	 * @return resources referred to by the property value 
	 */
	public Resource[] getValueAsResources() { return resources; }

}
