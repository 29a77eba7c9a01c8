package com.sap.dtr.cmdlinefwk;

/**
 * This kind of exception is thrown when the option requires a value
 * but value is missing
 */
public class OptionValueMissingException extends CommandLineException {
	private String optionName;
	
	public OptionValueMissingException (String optionName) {
		this.optionName = optionName;
	}
	
	/**
	 * The message is built from the name alone, e.g. "Value for 'user' is missing".
	 */
	public String getMessage() {
		return "Value for '" + optionName + "' is missing";
	}
}
