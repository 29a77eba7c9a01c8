/*
 * Offers getters named after the folder and wr variables that TestCLApp links to this command. run
 * prints a note and sets folder.
 */
package com.sap.dtr.cmdlinefwk.testapp;

import com.sap.dtr.cmdlinefwk.ICommandLineResponseWriter;
import com.sap.dtr.cmdlinefwk.IWritingCommand;

public class VariableSettingCommand implements Runnable, IWritingCommand
{

	private ICommandLineResponseWriter writer;
	
	private String folder;
	
	/**
	 * Static, so all instances share it: the first getWr call returns wr1, the next returns wr2.
	 */
	private static int wrCount;

	public VariableSettingCommand()
	{
	}

	public void setWriter(ICommandLineResponseWriter writer)
	{
		this.writer = writer;
	}
	
	public String getFolder()
	{
		// Returns null until run has set c:/temp.
		return folder;
	}
	
	public String getWr()
	{
		wrCount++;
		return "wr" + wrCount;
	}
	
	public void run()
	{
		writer.println("This command only sets a variable value");
		folder = "c:/temp";
	}
}
