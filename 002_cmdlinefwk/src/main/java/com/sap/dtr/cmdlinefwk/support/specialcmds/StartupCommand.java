package com.sap.dtr.cmdlinefwk.support.specialcmds;

import com.sap.dtr.cmdlinefwk.CommandLineApplication;
import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.cmdlinefwk.IApplicationAwareCommand;
import com.sap.dtr.cmdlinefwk.ICommandLineResponseWriter;
import com.sap.dtr.cmdlinefwk.IWritingCommand;
import com.sap.dtr.cmdlinefwk.ParameterVariables;
import com.sap.dtr.cmdlinefwk.support.CommandSequenceRunner;
import com.sap.dtr.cmdlinefwk.support.io.ConsoleCommandLineTextReader;
import com.sap.dtr.cmdlinefwk.support.io.FileCommandLineTextReader;
import com.sap.dtr.cmdlinefwk.support.io.StringCommandReader;

import java.io.FileNotFoundException;
import java.io.FileReader;

/**
 * This command runs at application start: the -c commands first, then either the script file or
 * the interactive console.
 */
public class StartupCommand implements Runnable, IApplicationAwareCommand, IWritingCommand {
	
	private CommandLineApplication clApp;
	
	private ICommandLineResponseWriter writer;
	
	private String commands;
	
	private String scriptFile; 
	
	private boolean ignoreExceptions;
	
	private boolean exit;
	
	private boolean help;
	
	private String[] args = new String[0];
		
	/**
	 * @see com.sap.dtr.cmdlinefwk.IWritingCommand#setWriter(com.sap.dtr.cmdlinefwk.ICommandLineResponseWriter)
	 */
	public void setWriter(ICommandLineResponseWriter writer) {
		this.writer = writer;
	}
	
	public void setScriptFile(String scriptFile) {
		this.scriptFile = scriptFile;
	}
	
	/**
	 * help implies exit, so neither a script nor the console is started. A later setExit call
	 * overrides this.
	 */
	public void setHelp(boolean help) {
		this.help = help;
		this.exit = help;
	}
	
	public void setCommands(String commands) {
		this.commands = commands;
	}
	
	public void setIgnoreExceptions(boolean ignoreExceptions) {
		this.ignoreExceptions = ignoreExceptions;
	}
	
	public void setExit(boolean exit) {
		this.exit = exit;
	}
	
	public void setArgs(String[] args) {
		this.args = args;
	}
	
	/**
	 * This run performs the following (in that order):
	 * <ul>
	 * 	<li>execute the optional startup commands specified with the -commands parameter
	 *  <li>execute the commands from script file given with the scriptFile parameter
	 *  <li>start the interactive mode reading commands from the console (only when no 
	 * script file was given).  
	 * </ul> 
	 * Nothing after the startup commands is executed when the -exit option was specified.
	 * @throws CommandLineException when the startup script specified with scriptFile could 
	 * not be opened.
	 */
	public void run() {
		try {
			if (help) {
				// help replaces any commands given with -c.
				commands = "help startup";
			}
			// Parameters are stored before anything runs, so both the -c commands and the script
			// see $1, $2 and $#.
			if (args != null) {
				ParameterVariables parameterVariables = new ParameterVariables(clApp.getVariablesStorage());
				parameterVariables.set(args);
			}
			if (commands != null) {
				// The commands are split at ';'. By default the run stops at the first exception,
				// unless ignoreExceptions is set.
				CommandSequenceRunner sequenceRunner = new CommandSequenceRunner(
						clApp,
						new StringCommandReader(commands, ";"), 
						!ignoreExceptions);
				sequenceRunner.run();
			}
			// With exit set, the run stops after the -c commands, and the script file is only
			// reported.
			if (exit) {
				if (scriptFile != null) {
					writer.println("Script file " + scriptFile + " will not be executed since the -exit option was specified"); 
				}
				return;
			}
			// Only one of script mode and console mode runs; the console is used only without a
			// script file.
			if (scriptFile != null) {
				CommandSequenceRunner sequenceRunner = new CommandSequenceRunner(
						clApp,
						new FileCommandLineTextReader(new FileReader(scriptFile)), 
						!ignoreExceptions);
				sequenceRunner.run();
			} else {
				// Interactive mode always passes false, the value used when exceptions are
				// ignored, so the session continues after a failing command.
				CommandSequenceRunner sequenceRunner = new CommandSequenceRunner(
						clApp,
						new ConsoleCommandLineTextReader(), 
						false);
				sequenceRunner.run();
			}
		} catch (FileNotFoundException e) {
			// Only a script file that cannot be opened is converted here.
			throw new CommandLineException("Could not open script file: " + scriptFile, e);
		}
	}
	
	/**
	 * @see com.sap.dtr.cmdlinefwk.IApplicationAwareCommand#setCommandLineApplication(com.sap.dtr.cmdlinefwk.CommandLineApplication)
	 */
	public void setCommandLineApplication(CommandLineApplication application) {
		this.clApp = application;
	}

}
