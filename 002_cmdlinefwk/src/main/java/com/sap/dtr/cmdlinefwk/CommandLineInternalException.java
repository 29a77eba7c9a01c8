package com.sap.dtr.cmdlinefwk;

/**
 * This kind of exception is thrown when the command
 * cannot be run because of some internal error not related to the 
 * command line. For example, if the required variable is missing.
 */
public class CommandLineInternalException extends RuntimeException {
	/**
	 * Extends RuntimeException directly, so handlers for CommandLineException do not catch it.
	 */
	public CommandLineInternalException(String message) {
		super(message);
	}
}
