/*
 * Accepts a response writer through setWriter and keeps it in a field, while run returns at once
 * and writes no output.
 */
package com.sap.dtr.cmdlinefwk.support.specialcmds;

import com.sap.dtr.cmdlinefwk.ICommandLineResponseWriter;
import com.sap.dtr.cmdlinefwk.IWritingCommand;

/**
 * A writing command whose execution currently does nothing.
 */
public class Performance implements Runnable, IWritingCommand {
	
	private ICommandLineResponseWriter writer;

	public void run()
	{
	}

	public void setWriter(ICommandLineResponseWriter writer) {
		this.writer = writer;
	}
	
	
}
