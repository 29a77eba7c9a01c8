package com.sap.dtr.cmdlinefwk;

/**
 * Command that needs a writer for printing its output
 */
public interface IWritingCommand {
	/**
	 * Receives the writer the command uses for its output.
	 */
	void setWriter(ICommandLineResponseWriter writer);
}
