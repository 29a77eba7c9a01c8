/*
 * Declares the 'startup' command run by StartupCommand, which applies the options in a fixed
 * order. The arguments become parameter variables, the -c commands run next, and then the -f
 * script runs or, without it, the interactive console starts.
 */
package com.sap.dtr.cmdlinefwk.support.specialcmds;

import com.sap.dtr.cmdlinefwk.support.BooleanOptionSpec;
import com.sap.dtr.cmdlinefwk.support.CommandLineSpecSupport;
import com.sap.dtr.cmdlinefwk.support.StringOptionSpec;

/**
 * The specification of the startup command. 
 */
public class StartupCommandSpec extends CommandLineSpecSupport {

	public StartupCommandSpec() {
		super("startup", StartupCommand.class);
		
		// StartupCommand.setHelp also sets exit, so -h runs 'help startup' as its command sequence
		// and stops there.
		addOption(new BooleanOptionSpec("help", "h", false, "help on options availble when starting the application"));
		addOption(new StringOptionSpec("scriptFile", "f", false, "script file"));
		addOption(new StringOptionSpec("commands", "c", false, "commands to execute upon startup"));
		// StartupCommand passes the negation of this flag as the third argument of
		// CommandSequenceRunner for -c and -f, while the console runner always gets false.
		addOption(new BooleanOptionSpec("ignoreExceptions", "i", false, 
				"Ignore exceptions that occur during the command execution when " +
				"started with a script file (option 'scriptFile') or with command arguments (option 'commands'). " +
				"If not given by default the command line application stops in these modes on the first exception."));
		addOption(new BooleanOptionSpec("exit", "e", false, 
				"Exit immediately after the command sequence defined with the -commands switch " +
				"is finished. The -scriptFile option is ignored when the -exit is specified."));
		addArgumentArray("Zero or more parameters to be passed to the script (option -f) or to the commands (-c option) as input parameters. " +
				"These parameters are provided as variables: $1, $2 etc... The parameter count is provided in the $# variable");
		setShortDescription("Provides common options/arguments for the application startup.");
	}

}
