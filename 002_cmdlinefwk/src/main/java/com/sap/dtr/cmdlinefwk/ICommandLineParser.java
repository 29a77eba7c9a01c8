package com.sap.dtr.cmdlinefwk;

/**
 * Interface for parsers, responsible for parsing command-line information.
 */
public interface ICommandLineParser {
	
	/**
	 * Parses a command line contained in <code>commandLineText</code>.
	 * @param commandLineText the command text e.g. "command-1 -option-1 ... "
	 * @return the command line structure
	 * @throws CommandLineException if the command text is malformed
	 */
	ICommandLine parse(String commandLineText) throws CommandLineException;
	
	/**
	 * Returns a text describing the command-line syntax that commandLineSpec accepts.
	 */
	String createGrammarDescription(ICommandLineSpec commandLineSpec); 
}
