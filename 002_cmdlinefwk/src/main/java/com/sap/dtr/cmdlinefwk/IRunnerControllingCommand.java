package com.sap.dtr.cmdlinefwk;

/**
 * Command that may directly control the runner, for example, exit the current script, 
 * or exit the application.
 */
public interface IRunnerControllingCommand {
	/**
	 * Receives the control used to leave the running command sequence or the application.
	 */
	void setRunnerControl (IRunnerControl runnerControl);
}
