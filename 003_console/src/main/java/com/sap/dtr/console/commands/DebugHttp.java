/*
 * Switches HTTP protocol recording on the current session's connection on or off, shows its state
 * and writes the recorded history to a file. runCommand dispatches on the optional subcommand:
 * without one it shows the status, and with "start", "dump" or "stop" it calls the matching
 * method. Each method reads the connection's IOHistory, which is only present while recording is
 * active, so status and dump report that debugging is off when it is null. Start needs a buffer
 * size in arg1 and a dump folder in arg2.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.ListOfValues;
import com.sap.dtr.cmdlinefwk.support.ListOfValuesArgumentSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.console.deltav.Connection;
import com.sap.dtr.console.io.IOHistory;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

public class DebugHttp extends JDavCommand
{
	private static Messages debugHttpMessages = new Messages("com.sap.dtr.console.commands.debughttpmessages");

	/**
	 * Subcommand and two positional arguments as set by the framework; arg1 and arg2 are only read
	 * by the start subcommand.
	 */
	private String subcommand;
	private String arg1;
	private String arg2; 

	public void setSubcommand(String subcommand) { this.subcommand = subcommand; }

	public void setArg1(String value) { arg1 = value; }

	public void setArg2(String value) { arg2 = value; }

	/**
	 * A subcommand other than the three handled here falls through all branches, and nothing is
	 * done or printed.
	 */
	protected void runCommand() throws Exception
	{
		if (subcommand == null) {
			showStatus();
		}
		else if (subcommand.equals("start")) {
			startHttpDebug();
		}
		else if (subcommand.equals("dump")) {
			dumpHttpTrace();
		}
		else if (subcommand.equals("stop")) {
			stopHttpDebug();
		}
	}

	/**
	 * Prints the buffer size and the absolute dump folder of the active history, or the off
	 * message when the connection has none.
	 */
	private void showStatus()
	{
		IOHistory ioHistory = getSession().getConnection().getIOHistory();
		if (ioHistory == null) {
			writer.println(debugHttpMessages.getString("DebugHttp.HttpDebuggingIsOff"));
			return;
		}
		
		writer.println(MessageFormat.format(debugHttpMessages.getString("DebugHttp.HttpDebuggingIsOn"),
		                              new Integer(ioHistory.getHistoryBufferSize()),
		                                    ioHistory.getDumpRootFolder().getAbsolutePath()));
	}

	/**
	 * Each failed check prints a message and returns before recording starts; for example "start
	 * abc x" reports that "abc" cannot be parsed as an integer.
	 */
	private void startHttpDebug()
	{
		if (arg1 == null) {
			writer.println(debugHttpMessages.getString("DebugHttp.MaxBufferSizeNotSpecified"));
			return;
		}
		int maxHistorySize;
		try {
			maxHistorySize = Integer.parseInt(arg1);
		}
		catch (NumberFormatException e) {
			writer.println(MessageFormat.format(debugHttpMessages.getString("DebugHttp.ArgumentCouldNotBeParsedAsInt_Error"),
			                              arg1));
			return;
		}

		if (arg2 == null) {
			writer.println(debugHttpMessages.getString("DebugHttp.RootFolderForTraceNotSpecified"));
			return;
		}
		File dumpRoot = new File(arg2);

		// A new history is built from the parsed buffer size and dump folder and handed to the
		// connection, which records into it from then on.
		IOHistory history = new IOHistory(maxHistorySize, dumpRoot);
		getSession().getConnection().startProtocolRecording(history);

		// Prints the status again so that the user sees the buffer size and folder that are now in
		// effect.
		showStatus();
	}

	private void dumpHttpTrace() throws IOException
	{
		IOHistory ioHistory = getSession().getConnection().getIOHistory();
		if (ioHistory == null) {
			writer.println(debugHttpMessages.getString("DebugHttp.HttpDebuggingIsOff"));
			return;
		}

		// The dump folder chosen at start decides where the file returned by IOHistory.dump is
		// written; its absolute path is printed.
		File dumpFile = ioHistory.dump();

		writer.println(MessageFormat.format(debugHttpMessages.getString("DebugHttp.DumpedTraceTo"),
		                              dumpFile.getAbsolutePath()));
	}

	private void stopHttpDebug()
	{
		Connection connection = getSession().getConnection();
		// The off message is printed without checking whether recording was active.
		connection.stopProtocolRecording();

		writer.println(debugHttpMessages.getString("DebugHttp.HttpDebuggingIsOff"));
	}

	public static ICommandLineSpec getCommandLineSpec()
	{
		// Registers the command as "debughttp" with the short form "dh"; the list of values limits
		// the first argument to the three subcommands handled in runCommand.
		SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("debughttp", "dh", DebugHttp.class);
		commandSpec.setShortDescription(debugHttpMessages.getString("DebugHttp.CommandShortDescription"));
		commandSpec.setDescription(debugHttpMessages.getString("DebugHttp.CommandDescription"));
		
		ListOfValues subcommands = new ListOfValues();
		subcommands.add("start", debugHttpMessages.getString("DebugHttp.Start_SubcommandDescription"));
		subcommands.add("dump", debugHttpMessages.getString("DebugHttp.Dump_SubcommandDescription"));
		subcommands.add("stop", debugHttpMessages.getString("DebugHttp.Stop_SubcommandDescription"));
		
		commandSpec.addArgument(new ListOfValuesArgumentSpec("subcommand", false, debugHttpMessages.getString("DebugHttp.SubCommandDescription"), subcommands));
		commandSpec.addArgument(new ArgumentSpec("arg1", false, debugHttpMessages.getString("DebugHttp.FirstArgument_ArgumentDescription")));
		commandSpec.addArgument(new ArgumentSpec("arg2", false, debugHttpMessages.getString("DebugHttp.SecondArgument_ArgumentDescription")));

		commandSpec.addExample(new ExampleSpec(debugHttpMessages.getString("DebugHttp.StartTracing_ExampleTitle"), 
		                                                       "debughttp start 4096 c:/dir/httptrace",
		                                                       MessageFormat.format(debugHttpMessages.getString("DebugHttp.StartTracing_ExampleDescription"),
		                                                                            new Object[] {"4096", "c:/dir/httptrace/"})

		));
		commandSpec.addExample(new ExampleSpec(debugHttpMessages.getString("DebugHttp.DumpTracing_ExampleTitle"), 
		                                                       "debughttp dump",
			                                                   debugHttpMessages.getString("DebugHttp.DumpTracing_ExampleDescription")
		));
		commandSpec.addExample(new ExampleSpec(debugHttpMessages.getString("DebugHttp.StopTracing_ExampleTitle"), 
	                                                           "debughttp stop",
	                                                           debugHttpMessages.getString("DebugHttp.StopTracing_ExampleDescription")
        ));
		
		return commandSpec;
	}
	
}
