package com.sap.dtr.cmdlinefwk;

/**
 * Runs a command. Custom implementations of this interface
 * may be used to run commands in various modes, for example,
 * in transaction mode
 */
public interface ICommandRunner {

	/**
	 * Runs a command. 
	 * @param commandObject instance of a command to run
	 */
	void runCommand (
		Object commandObject,
		ICommandLineSpec commandSpecification,
		String commandText,
		CommandLineApplication app
		);
		
	/**
	 * Switches timing of subsequent commands on or off. The setting lasts until it is switched
	 * again.
	 */
	void timingOn ();
	void timingOff ();
}
