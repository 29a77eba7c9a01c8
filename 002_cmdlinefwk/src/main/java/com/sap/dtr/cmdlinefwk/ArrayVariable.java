package com.sap.dtr.cmdlinefwk;

import java.util.ArrayList;
import java.util.List;

/**
 * Variable holding a list of VariableValue elements. The list starts empty and is never replaced,
 * only added to or cleared.
 */
public class ArrayVariable extends Variable {
	/**
	 * The array elements. Initialized with an empty list by default.
	 */
	private List arrayValue = new ArrayList();

	/**
	 * Creates an array variable with a given name 
	 * @param name the name
	 */
	public ArrayVariable(String name, String description, boolean system) {
		super(name, description, system);
	}
	
	/**
	 * Returns the length of this array.
	 * @return the length 
	 */
	public int getLength () {
		return arrayValue.size();
	}
	
	/**
	 * Returns a particular element of this array.
	 * @param index the index
	 * @return the value of this element
	 */
	public VariableValue getValue (int index) {
		// Throws IndexOutOfBoundsException unless index is between 0 and getLength() - 1.
		return (VariableValue) arrayValue.get(index);
	}
	
	protected String formatValueAsString() {
		StringBuffer s = new StringBuffer();

		if (arrayValue == null) {
			s.append("<null>");
		} else {
			s.append(arrayValue.toString());
		}
		
		return s.toString();
	}

	public void updateValue (VariableValue value) {
		// Each value is inserted at index 0, so the newest comes first. Updating with "a" and then
		// "b" gives [b, a].
		arrayValue.add(0, value);
	}

	public void resetValue () {
		arrayValue.clear();
	}
}
