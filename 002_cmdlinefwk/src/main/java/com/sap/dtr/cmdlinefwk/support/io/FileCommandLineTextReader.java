package com.sap.dtr.cmdlinefwk.support.io;

import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.cmdlinefwk.ICommandLineTextReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * This class implements a non-interactive command reader that returns the lines
 * of a script file, one after another. The reader is closed at the end of the file.
 */
public class FileCommandLineTextReader implements ICommandLineTextReader {

	private BufferedReader reader;

	public FileCommandLineTextReader(Reader reader) {
		this.reader = new BufferedReader(reader);
	}

	public String readLine() {
		try {
			String line = reader.readLine();
			if (line == null) {
				reader.close();
			}
			return line;
		} catch (IOException e) {
			throw new CommandLineException("Could not read the script file: " + e.getMessage(), e);
		}
	}

	public boolean isInteractive() {
		return false;
	}

}
