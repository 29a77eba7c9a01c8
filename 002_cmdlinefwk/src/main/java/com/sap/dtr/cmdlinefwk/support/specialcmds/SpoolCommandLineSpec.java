/*
 * Declares the 'spool' command run by SpoolCommand, whose setters setOff, setAppend and
 * setFilePath match the names of the two boolean options and the optional argument here.
 */
package com.sap.dtr.cmdlinefwk.support.specialcmds;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.support.BooleanOptionSpec;
import com.sap.dtr.cmdlinefwk.support.CommandLineSpecSupport;

/**
 * The spool command line specification
 */
public class SpoolCommandLineSpec extends CommandLineSpecSupport {

	public SpoolCommandLineSpec() {
		super("spool", SpoolCommand.class);
		setShortDescription("Writes the trace to specified trace file.");
		// Unlike -append, this option has no short name; SpoolCommand checks it before the path,
		// so it stops spooling even if a path is given.
		addOption(new BooleanOptionSpec("off", false, "stops the spooling and closes the spool file" ));
		addOption(new BooleanOptionSpec("append", "a", false, "appends spool output if spool file already exists" ));
		// Leaving out the path makes SpoolCommand only report the current spool file, or that
		// spooling is off.
		addArgument(new ArgumentSpec("filePath", false, "the path of the spool file; if currently spooling is on current spool file is closed before spooling continues in the new file"));
		addExample(
				new ExampleSpec(
						"Start spooling into a file", 
						"spool c:\\dir\\spool.txt", 
						"Starts spooling into the file \"c:\\temp\\spool.txt\". If such a file does already exists it is " +
						"overwritten."));
		addExample(
				new ExampleSpec(
						"Start spooling into a file (append)", 
						"spool -a c:\\dir\\spool.txt", 
						"Starts spooling into the file \"c:\\temp\\spool.txt\". If such a file does already exists the new " +
						"content is appended to this file."));
		addExample(
				new ExampleSpec(
						"Stops spooling", 
						"spool -off", 
						"Stops the spooling."));
	}
	
}
