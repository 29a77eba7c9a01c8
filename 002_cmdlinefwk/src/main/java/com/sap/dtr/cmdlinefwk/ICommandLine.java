package com.sap.dtr.cmdlinefwk;

/**
 * Structure representing the command line to execute.
 */
public interface ICommandLine {
	/**
	 * Returns text of the command line that has not been processed.
	 * @return the text
	 */
	String getNonParsedText();
	/**
	 * Returns name of the command entered. The name 
	 * is either the full command name or a command alias.
	 * @return the command name
	 */
	String getCommandName();
	
	/**
	 * Returns options entered
	 */
	Option [] getOptions();
	
	/**
	 * Returns an array of arguments.
	 */
	String [] getArguments();
}
