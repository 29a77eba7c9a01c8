package com.sap.dtr.cmdlinefwk.support.io;

import com.sap.dtr.cmdlinefwk.ICommandLineTextReader;

/**
 * This class implements a non-interactive command reader that returns commands taken from a given string,
 * either a single command or a list of commands split by a separator.
 */
public class StringCommandReader implements ICommandLineTextReader {

	private String[] commands;
	private int nextCommandIndex;


	public StringCommandReader(String listOfCommands, String separator) {
		// The separator is a regular expression, as String.split expects. Trailing empty commands
		// are dropped.
		commands = listOfCommands.split(separator);
	}

	public StringCommandReader(String command) {
		commands = new String[] { command };
	}


	public String readLine() {
		// Commands are returned in order. After the last one, every call returns null.
		if (nextCommandIndex == commands.length) {
			return null;
		} else {
			return commands[nextCommandIndex++];
		}
	}

	public boolean isInteractive() {
		return false;
	}

}
