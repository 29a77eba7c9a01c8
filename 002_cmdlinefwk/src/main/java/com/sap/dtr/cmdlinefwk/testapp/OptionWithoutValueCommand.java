/*
 * Prints true or false, whichever was last passed to setQuiet. The field defaults to false, so run
 * prints false when setQuiet is never called.
 */
package com.sap.dtr.cmdlinefwk.testapp;

import com.sap.dtr.cmdlinefwk.ICommandLineResponseWriter;
import com.sap.dtr.cmdlinefwk.IWritingCommand;

public class OptionWithoutValueCommand implements Runnable, IWritingCommand
{
	private boolean quiet;

	private ICommandLineResponseWriter writer;

	public OptionWithoutValueCommand()
	{
	}

	public void run()
	{
		writer.println(Boolean.toString(quiet));
	}

	public void setWriter(ICommandLineResponseWriter writer)
	{
		this.writer = writer;
	}

	public void setQuiet(boolean value)
	{
		quiet = value;
	}
}
