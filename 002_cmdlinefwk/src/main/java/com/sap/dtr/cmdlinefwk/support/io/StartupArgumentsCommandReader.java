package com.sap.dtr.cmdlinefwk.support.io;

import com.sap.dtr.cmdlinefwk.ICommandLineTextReader;

/**
 * This class implements a command reader that can be used in non-interactive command-line mode, i.e. the command-line
 * application is executed with parameters directly from the cmd window. One single "command" is read based on the input parameters.
 */
public class StartupArgumentsCommandReader implements ICommandLineTextReader {

	private String[] args;
	private boolean startupCommandRead;

	public StartupArgumentsCommandReader(String[] args) {
		 this.args = args;
	}

	/**
	 * The first call returns all startup arguments as one command line. Every later call returns
	 * null, which ends the input.
	 */
	public String readLine() {
		if (startupCommandRead) {
			return null;
		} else {
			StringBuffer commandLineText = new StringBuffer();
			// The synthetic command name "startup" always comes first, followed by one token per
			// argument.
			commandLineText.append("startup");
			for (int i = 0; i < args.length; i++) {
				commandLineText.append(" ");
				// Arguments that start with '-' pass through unchanged as option tokens. All
				// others are quoted, with a backslash put before each backslash, double quote and
				// '$'. For example, a"b becomes "a\"b", and an empty argument becomes "".
				if (args[i].length() > 0 && args[i].charAt(0) == '-') {
					commandLineText.append(args[i]);
				} else {
					commandLineText.append("\"" + args[i].replaceAll("([\\\\\"$])", "\\\\$1") + "\"");
				}
			}
			String line = commandLineText.toString();
			startupCommandRead = true;
			return line;
		}
	}

	public boolean isInteractive() {
		return false;
	}

}
