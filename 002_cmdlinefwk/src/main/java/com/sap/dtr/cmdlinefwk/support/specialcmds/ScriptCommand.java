package com.sap.dtr.cmdlinefwk.support.specialcmds;

import com.sap.dtr.cmdlinefwk.CommandLineApplication;
import com.sap.dtr.cmdlinefwk.IApplicationAwareCommand;
import com.sap.dtr.cmdlinefwk.ICommandLineResponseWriter;
import com.sap.dtr.cmdlinefwk.IWritingCommand;
import com.sap.dtr.cmdlinefwk.ParameterVariables;
import com.sap.dtr.cmdlinefwk.support.CommandSequenceRunner;
import com.sap.dtr.cmdlinefwk.support.io.FileCommandLineTextReader;

import java.io.FileNotFoundException;
import java.io.FileReader;

/**
 * Command that loads a script as command and executes it.
 */
public class ScriptCommand implements Runnable, IWritingCommand, IApplicationAwareCommand {

	private ICommandLineResponseWriter writer;
	
	private String filePath;
	
	private CommandLineApplication clApp;

	private boolean indent;	
	
	/**
	 * This defaults to an empty array, so the parameter variables are set even when no arguments
	 * are given.
	 */
	private String[] parameters = new String[0];
	
	public void setFilePath(String path) {
		this.filePath = path;
	}
	
	/**
	 * @param value Indicates if the output is to be indented by one level when executing the script.
	 */
	public void setIndent(boolean value) {
		this.indent = value;		
	}
	
	public void setCommandLineApplication(CommandLineApplication application) {
		this.clApp = application;
	}
	
	public void setWriter(ICommandLineResponseWriter writer) {
		this.writer = writer;
	}
	
	/**
	 * Runs the command sequence from the file set with {@link #setFilePath(String)} method.
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		try {
			FileCommandLineTextReader fileReader = new FileCommandLineTextReader(new FileReader(filePath));	
			// true is the same value StartupCommand passes when exceptions are not ignored.
			CommandSequenceRunner sequenceRunner = new CommandSequenceRunner(clApp, fileReader, true);
			if (parameters != null) {
				// Parameters go into the application's shared variable storage, which is where the
				// nested commands' $1, $2 and $# are expanded from.
				ParameterVariables parameterVariables = new ParameterVariables(clApp.getVariablesStorage());
				parameterVariables.set(parameters);
			}
			if (indent) {
				// Indentation is raised on the application's response writer rather than the
				// injected one, so all output of the nested commands is indented.
				clApp.getResponseWriter().incrIndent();
			}
			sequenceRunner.run();
			if (indent) {
				clApp.getResponseWriter().decrIndent();
			}
			// Indentation has already been restored, so this message appears at the caller's
			// level.
			writer.println("Script " + filePath + " ended");
		} catch (FileNotFoundException e) { 
			// A missing file is reported instead of thrown, so the calling sequence continues.
			writer.println("File '" + filePath + "' not found");
		}
	}

	public void setArgs(String[] args) {
		this.parameters = args;
	}
	
}
