/*
 * Collects property names in insertion order, duplicates included, and records whether any entry
 * is an expanded name with nested names. Every add method goes through one private helper, which
 * keeps that flag in step; all but the array variant return this list for chaining.
 */
package com.sap.dtr.console.namespace;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class PropertyNamesList {

	private List propertyNames = new LinkedList();

	/**
	 * Set by the helper once any expanded name is added; nothing here clears it.
	 */
	private boolean containsExpandedProperties;

	public PropertyNamesList add(PropertyName propertyName) {
		return addPropertyName(propertyName);
	}

	public PropertyNamesList addExpanded(PropertyName expandedPropertyName, PropertyNamesList nestedProperties) {
		return addPropertyName(new ExpandedPropertyName(expandedPropertyName, nestedProperties));
	}

	public PropertyNamesList addAll(PropertyNamesList list) {
		for (Iterator it = list.iterator(); it.hasNext();) {
			PropertyName propertyName = (PropertyName) it.next();
			addPropertyName(propertyName);
		}
		return this;
	}
      
  /**
   * Throws if the array is null.
   */
  public void addAll(PropertyName[] availablePropertyNames) {
    for(int i=0;i<availablePropertyNames.length;i++){
      addPropertyName(availablePropertyNames[i]); 
    }    
  }

	private PropertyNamesList addPropertyName(PropertyName propertyName) {
		this.propertyNames.add(propertyName);
		if (propertyName instanceof ExpandedPropertyName) {
			containsExpandedProperties = true;
		}
		return this;
	}

	public boolean containsExpandedProperties() {
		return containsExpandedProperties;
	}

	/**
	 * Returns the iterator of all QualifiedNames.
	 */
	public Iterator iterator() {
		return this.propertyNames.iterator();
	}

	/**
	 * @see java.util.List#isEmpty()
	 */
	public boolean isEmpty() {
		return propertyNames.isEmpty();
	}

	/**
	 * Joins each entry's text with commas and no spaces inside square brackets; an empty list
	 * gives [].
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
    buffer.append("[");
    for (Iterator it = this.propertyNames.iterator(); it.hasNext();) {
      buffer.append(it.next().toString());
      if (it.hasNext()) buffer.append(",");
    }
    buffer.append("]");
    return buffer.toString();
  }
}
