package com.sap.dtr.cmdlinefwk.support.io;

import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.cmdlinefwk.ICommandLineTextReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * This class implements an interactive command reader that reads the commands
 * typed in the console (System.in). All instances share one reader, so that
 * no line is lost when several readers are active, e.g. a nested startup.
 * A new reader is made only when System.in is replaced.
 */
public class ConsoleCommandLineTextReader implements ICommandLineTextReader {

	private static BufferedReader stdin;
	private static InputStream stdinStream;

	public String readLine() {
		try {
			return getReader().readLine();
		} catch (IOException e) {
			throw new CommandLineException("Could not read from the console: " + e.getMessage(), e);
		}
	}

	public boolean isInteractive() {
		return true;
	}

	private static synchronized BufferedReader getReader() {
		if (stdin == null || stdinStream != System.in) {
			stdinStream = System.in;
			stdin = new BufferedReader(new InputStreamReader(stdinStream));
		}
		return stdin;
	}

}
