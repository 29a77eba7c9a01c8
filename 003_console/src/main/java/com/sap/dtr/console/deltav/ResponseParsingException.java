package com.sap.dtr.console.deltav;

/**
 * Thrown if a response cannot be parsed properly. 
 * This can happen, for example, if the XML response does not 
 * reflect the DeltaV standard.
 * <p>
 * The exception wraps any internal exception.
 */
public class ResponseParsingException extends RuntimeException {

	/**
	 * Package-private, so only this package creates it. It is unchecked, so callers need not
	 * declare it.
	 */
	ResponseParsingException(Exception cause) {
		super(cause);
	}
}
