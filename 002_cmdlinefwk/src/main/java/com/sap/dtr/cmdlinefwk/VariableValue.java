package com.sap.dtr.cmdlinefwk;

/**
 * Holds a value together with the command text it came from. sourceCommand is null when the
 * one-argument constructor is used.
 */
public class VariableValue {
	private String sourceCommand;
	private String value;
	
	public VariableValue (String value, String sourceCommand) {
		this.value = value;
		this.sourceCommand = sourceCommand;
	}
	
	public VariableValue (String newValue) {
		this.value = newValue;
	}

	/**
	 * Returns variable value
	 * @return variable value
	 */
	public String get() {
		return value;
	}
	
	/**
	 * Returns the source command responsible for variable evaluation
	 * @return string containing source command for variable evaluation
	 */
	public String getSourceCommand() {
		return sourceCommand;
	}

	/**
	 * Returns the raw value, which may be null.
	 */
	public String toString() {
	    return value;
	}
}
