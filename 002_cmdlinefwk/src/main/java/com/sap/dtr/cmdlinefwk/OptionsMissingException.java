package com.sap.dtr.cmdlinefwk;

/**
 * This kind of exception is thrown when some expected mandatory options are not provided 
 */
public class OptionsMissingException extends CommandLineException {
	private transient OptionSpec [] missingOptions;
	
	public OptionsMissingException (OptionSpec [] missingOptions) {
		this.missingOptions = missingOptions;
	}
	
	/**
	 * One line per missing option, each ending in a newline. A null or empty array gives an empty
	 * message.
	 */
	public String getMessage() {
		StringBuffer m = new StringBuffer();
		if (missingOptions != null) {
			for (int i = 0; i < missingOptions.length; i++) {
				m.append("option '" + missingOptions[i].getName() + "' is missing\n");
			}
		}

		return m.toString();
	}
}
