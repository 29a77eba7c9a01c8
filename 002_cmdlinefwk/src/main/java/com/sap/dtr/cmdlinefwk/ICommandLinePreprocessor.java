package com.sap.dtr.cmdlinefwk;

/**
 * Command line preprocessor. Implement this interface to create preprocessors
 * for command-line processing. Preprocessors are responsible for modifying
 * the command text (e.g. adding default options) before the command-line parser 
 * gets the chance to parse it. 
 */
public interface ICommandLinePreprocessor {
	/**
	 * Returns the rewritten text. CommandLineApplication chains preprocessors, feeding each result
	 * into the next.
	 */
	String preprocess(String commandLineText) throws CommandLineException;
}
