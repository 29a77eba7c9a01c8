/*
 * Declares the 'script' command run by ScriptCommand: a boolean -i option, a file path argument,
 * and an argument array. ScriptCommand passes that array to ParameterVariables, which, per the
 * description, exposes the values as $1, $2 and their count as $#.
 */
package com.sap.dtr.cmdlinefwk.support.specialcmds;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.support.BooleanOptionSpec;
import com.sap.dtr.cmdlinefwk.support.CommandLineSpecSupport;

public class ScriptCommandLineSpec extends CommandLineSpecSupport {

	public ScriptCommandLineSpec() {
		super("script", ScriptCommand.class);
		addOption(new BooleanOptionSpec("indent", "i", false, "indent output by one level for all comands in the script"));		
		addArgument(new ArgumentSpec("filePath", true, "path of the file with the command script"));
		addArgumentArray("Zero or more parameters to be passed to the script as input parameters. These parameters are provided to " +
				"the script as variables: $1, $2 etc... The parameter count is provided in the $# variable");
		setShortDescription("Runs a set of commands from a (script) file.");
	}
}
