package com.sap.dtr.cmdlinefwk;

/**
 * Command receiving a reference to the underlying <code>CommandLineApplication</code>
 */
public interface IApplicationAwareCommand {
	/**
	 * Called with the application running the command, giving access to its parser, writer and
	 * variables.
	 */
	void setCommandLineApplication(CommandLineApplication application);
}
