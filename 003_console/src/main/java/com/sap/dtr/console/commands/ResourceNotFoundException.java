/*
 * Command-line error whose localized not-found message is filled in with the string form of the
 * given path.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.console.basis.Path;

import java.text.MessageFormat;

public class ResourceNotFoundException extends CommandLineException {
	private static Messages messages = new Messages("com.sap.dtr.console.commands.messages");

	public ResourceNotFoundException(Path resourcePath) {
		super(MessageFormat.format(messages.getString("ResourceNotFoundException.ResourceNotFound_Exception"), resourcePath
				.toString()));
	}
}
