/*
 * Lets a command end the current command sequence or the whole application.
 */
package com.sap.dtr.cmdlinefwk;

public interface IRunnerControl {
	void exitCommandSequence();

	void exitApplication();
}
