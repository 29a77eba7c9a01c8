/*
 * Registers the 'exit' command, run by ExitCommand, with no options or arguments, only a short
 * description and one usage example.
 */
package com.sap.dtr.cmdlinefwk.support.specialcmds;

import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.support.CommandLineSpecSupport;

/**
 * Specification of the "exit" command.
 */
public class ExitCommandSpec extends CommandLineSpecSupport {

	public ExitCommandSpec() {
		super("exit", ExitCommand.class);
		setShortDescription("Exits the application.");
		addExample(
			new ExampleSpec(
				"Exit application",
				"exit",
				"Exits the application."));
	}
}
