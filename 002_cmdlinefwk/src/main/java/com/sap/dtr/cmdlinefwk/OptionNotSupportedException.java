package com.sap.dtr.cmdlinefwk;

/**
 * This kind of exception is thrown when the option cannot be supported
 */
public class OptionNotSupportedException extends CommandLineException {
	/**
	 * Transient, so it is null after deserialization, and getMessage then needs optionName.
	 */
	private transient Option option;
	private String optionName;
	
	public OptionNotSupportedException (Option option) {
		this.option = option;
	}

	public OptionNotSupportedException (String optionName) {
		this.optionName = optionName;
	}
	
	/**
	 * Uses optionName when it is set. Otherwise option must be non-null, or building the message
	 * fails.
	 */
	public String getMessage() {
		return "Option '" + (optionName != null ? optionName : option.getName()) + "' is not supported";
	}
}
