package com.sap.dtr.cmdlinefwk;

/**
 * Describes one positional argument of a command. Subclasses may override getArgumentValue to
 * strip or convert the raw text and checkValuePolicy to reject values by throwing
 * CommandLineException.
 */
public class ArgumentSpec {
	private String name;
	private boolean isMandatory;
	private String description;
	
	public ArgumentSpec(String name, boolean isMandatory, String description) {
		this.name = name;
		this.isMandatory = isMandatory;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public boolean isMandatory() {
		return isMandatory;
	}

	public String getDescription() {
		return description;
	}
	
	/**
	 * Extracts the actual value from the argument. May be used 
	 * for example to remove surrounding quotation marks. The default
	 * implementation returns <code>argument</code> unmodified.
	 * @param argument the argument
	 * @return the actual value of the argument
	 */
	public String getArgumentValue (String argument) {
		return argument;
	}
	
	/**
	 * Checks if <code>value</code> is acceptable for this 
	 * argument specification.
	 * @param value an argument value
	 * @throws CommandLineException if the value is not acceptable
	 */
	public void checkValuePolicy(String value) throws CommandLineException {
		// Accept anything
	}
}
