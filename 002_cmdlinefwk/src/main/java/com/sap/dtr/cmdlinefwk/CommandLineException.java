package com.sap.dtr.cmdlinefwk;

/**
 * Base class of all exceptions caused by the command line, e.g. an unknown
 * command, a missing option or a variable that cannot be expanded.
 * The runner prints its message as "Error: " + message.
 */
public class CommandLineException extends RuntimeException {
	public CommandLineException() {
		super();
	}

	public CommandLineException(String message) {
		super(message);
	}

	public CommandLineException(String message, Throwable cause) {
		super(message, cause);
	}
}
