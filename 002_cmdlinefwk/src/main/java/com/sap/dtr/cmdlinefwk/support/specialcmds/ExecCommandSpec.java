/*
 * Declares the 'exec' command for the framework: its name, the ExecCommand class that runs it, the
 * help texts, two options, one argument and one example. The names 'dir', 'env' and 'command'
 * match the setters setDir, setEnv and setCommand on ExecCommand.
 */
package com.sap.dtr.cmdlinefwk.support.specialcmds;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.support.CommandLineSpecSupport;
import com.sap.dtr.cmdlinefwk.support.StringArrayOptionSpec;
import com.sap.dtr.cmdlinefwk.support.StringOptionSpec;

/**
 * Specification of the 'exec' command.
 */
public class ExecCommandSpec extends CommandLineSpecSupport {

	public ExecCommandSpec() {
		super("exec", ExecCommand.class);
		setShortDescription("Executes the specified OS command in a separate process.");
		setDescription(
			"Executes the specified OS command in a separate process.\r\n"
			+ "The behaviour of command exec depends highly on the underlying operating system.\r\n"
			+ "Command exec terminates after the created process terminated.");
		addOption(
			new StringOptionSpec(
				"dir",
				"d",
				false,
				"The working directory of the new process."));
		// ExecCommand hands its env array unchanged to Runtime.exec, which expects each entry in
		// the form name=value, so every comma-separated item must already be a complete pair.
		addOption(
			new StringArrayOptionSpec(
				"env",
				"e",
				false,
				"Environment variable settings as a comma separated list of name value pairs.\r\n" +
				"Example: name1=value1,name2=value2"));
		addArgument(
			new ArgumentSpec(
				"command",
				true,
				"The command and arguments to be executed enclosed in double quotes."));
		addExample(new ExampleSpec(
					"Start web browser (windows only)",
					"exec \"cmd.exe /c start http://www.portal.example\"",
					"Opens the standard web browser and shows the page \"http://www.portal.example\". This example works on Windows only."));
	}
}
