package com.sap.dtr.cmdlinefwk;

/**
 * Represents a scalar variable
 */
public class ScalarVariable extends Variable {
	/**
	 * Value of this scalar variable. Initially <code>null</code>
	 */
	private VariableValue scalarValue;
	
	/**
	 * Creates a scalar variable with a given name.
	 * @param name
	 */
	public ScalarVariable(String name, String description, boolean system) {
		// Starts with no value, and getValue returns null until updateValue is called.
		super(name, description, system);
	}
	
	/**
	 * Returns the value of this variable. 
	 * @return the value of this scalar variable
	 */
	public VariableValue getValue() {
		return scalarValue;
	}
	
	protected String formatValueAsString() {
		if(scalarValue == null) {
			return "<null>";
		} else {
			// Unset prints as "<null>", otherwise as the raw value, so toString gives e.g.
			// "count=3".
			return scalarValue.toString();
		}
	}
	
	public void updateValue (VariableValue value) {
		scalarValue = value;
	}

	public void resetValue() {
		scalarValue = null;
	}
}
