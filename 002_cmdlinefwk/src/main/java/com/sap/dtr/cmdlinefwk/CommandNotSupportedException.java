package com.sap.dtr.cmdlinefwk;

/**
 * This kind of exception is thrown when the command cannot be supported
 */
public class CommandNotSupportedException extends CommandLineException {
	private String commandName;
	
	public CommandNotSupportedException (String commandName) {
		this.commandName = commandName;
	}
	
	/**
	 * The message is built from the stored name, e.g. "Command 'foo' is not supported".
	 */
	public String getMessage() {
		return "Command '" + commandName + "' is not supported";
	}
}
