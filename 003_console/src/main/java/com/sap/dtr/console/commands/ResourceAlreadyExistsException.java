/*
 * Command-line error whose localized message names the resource as the session ID, a colon, and
 * the path.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.deltav.Session;

import java.text.MessageFormat;

public class ResourceAlreadyExistsException extends CommandLineException {
	private static Messages messages = new Messages("com.sap.dtr.console.commands.messages");

	public ResourceAlreadyExistsException(Session session, Path resourcePath) {
		// For example, session ID s1 and path /a/b give the argument "s1:/a/b".
		super(MessageFormat.format(
			messages.getString("ResourceAlreadyExistsException.ResourceAlreadyExists_Exception"), session.getID() + ":" + resourcePath.toString()));
	}

}
