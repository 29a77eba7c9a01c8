package com.sap.dtr.cmdlinefwk.support.specialcmds;

import com.sap.dtr.cmdlinefwk.IRunnerControl;
import com.sap.dtr.cmdlinefwk.IRunnerControllingCommand;

/**
 * A command that only exits the command sequence runner.
 */
public class ExitCommand implements Runnable, IRunnerControllingCommand {
	
	private IRunnerControl runnerControl; 

	/**
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		// setRunnerControl must have been called before run. Only the running command sequence is
		// exited.
		runnerControl.exitCommandSequence();
	}

	/* (non-Javadoc)
	 * @see com.sap.dtr.cmdlinefwk.IRunnerControllingCommand#setRunnerControl(com.sap.dtr.cmdlinefwk.IRunnerControl)
	 */
	public void setRunnerControl(IRunnerControl runnerControl) {
		this.runnerControl = runnerControl;
	}
	
}
