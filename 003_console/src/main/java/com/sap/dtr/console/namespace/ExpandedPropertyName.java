/*
 * Pairs a property name with a list of nested property names, taking the namespace and local name
 * from the given name.
 */
package com.sap.dtr.console.namespace;

public class ExpandedPropertyName extends PropertyName {
	
	private PropertyNamesList nestedPropertyNames;

	ExpandedPropertyName(PropertyName expandedPropertyName, PropertyNamesList nestedPropertyNames) {
		super(expandedPropertyName.getNamespace(), expandedPropertyName.getName());
		this.nestedPropertyNames = nestedPropertyNames;
	}

	public PropertyNamesList getNestedPropertyNames() {
		return nestedPropertyNames;
	}

}
