/*
 * Starts, switches or stops copying the application's output into a file by keeping a
 * FileCommandLineResponseWriter registered under the name "SPOOL" in the application's
 * MultiWriter. Run picks one of four branches: -off wins over a path, a path replaces any current
 * spool, and with neither it only reports the current state. Status messages go to the writer from
 * setWriter, while the spool itself is taken from the application, so both
 * setCommandLineApplication and setWriter must be called before run.
 */
package com.sap.dtr.cmdlinefwk.support.specialcmds;

import com.sap.dtr.cmdlinefwk.CommandLineApplication;
import com.sap.dtr.cmdlinefwk.IApplicationAwareCommand;
import com.sap.dtr.cmdlinefwk.ICommandLineResponseWriter;
import com.sap.dtr.cmdlinefwk.IWritingCommand;
import com.sap.dtr.cmdlinefwk.support.io.FileCommandLineResponseWriter;
import com.sap.dtr.cmdlinefwk.support.io.MultiWriter;

import java.io.FileNotFoundException;

/**
 * Command that activates the spooling functionality 
 */
public class SpoolCommand implements Runnable, IWritingCommand, IApplicationAwareCommand {
	
	private ICommandLineResponseWriter writer;
	
	private String filePath;
	
	private CommandLineApplication clApp;
	
	private boolean off;
	
	private boolean append;
	
	public void setOff(boolean value) {
		this.off = value;
	}
	
	public void setAppend(boolean value) {
		this.append = value;
	}
	
	public void setFilePath(String path) {
		this.filePath = path;
	}
	
	public void setCommandLineApplication(CommandLineApplication application) {
		this.clApp = application;
	}
	
	public void setWriter(ICommandLineResponseWriter writer) {
		this.writer = writer;
	}
	
	/**
	 * Starts spooling into the file having the path set with {@link #setFilePath(String)} method.
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		MultiWriter multiWriter = clApp.getResponseWriter();		
		ICommandLineResponseWriter spoolWriter = multiWriter.getWriter("SPOOL");
		// This is checked before the path, so a path given together with -off is ignored and
		// spooling just stops.
		if (off) {
			if (spoolWriter != null) {
				spoolWriter.close();
				multiWriter.removeWriter("SPOOL");
				writer.println("Closed spool file" + 
							   (spoolWriter instanceof FileCommandLineResponseWriter ? " \""
								+ ((FileCommandLineResponseWriter)spoolWriter).getFilePath() 
								+ "\"" : "") +
							   ".");					
			} else {
				writer.println("No spool is currently running");				
			}
		} else if (filePath != null) {
			// The old spool is closed before the new file is opened, so if opening fails, output
			// is no longer spooled anywhere.
			if (spoolWriter != null) {
				spoolWriter.close();
				writer.println("Closed the current spool file" + 
							   (spoolWriter instanceof FileCommandLineResponseWriter ? " \""
								+ ((FileCommandLineResponseWriter)spoolWriter).getFilePath() 
								+ "\"" : "") +
							   ".");					
			}
			try {
				multiWriter.addNamedWriter("SPOOL", new FileCommandLineResponseWriter(filePath, append));
				writer.println("Started spool into " + filePath);
			} catch (FileNotFoundException fnef ) {
				// the spool file could not be opened; no spool writer is added
				if (spoolWriter != null) {
					// The old writer was already closed above, so its entry is removed to leave no
					// closed writer under "SPOOL".
					multiWriter.removeWriter("SPOOL");
				}
				writer.println("Could not open spool file \"" + filePath + "\": " + fnef.getMessage());
			}
		// if nothing is specified, the current spool file is reported (or "spooling off" if no spool file running)
		} else if (spoolWriter!=null && spoolWriter instanceof FileCommandLineResponseWriter) {
				// Only a file writer has a path to report; any other writer under "SPOOL" falls
				// through to the "switched off" message.
				writer.println("Spooling into the file \"" + 
							   ((FileCommandLineResponseWriter)spoolWriter).getFilePath() +	
							   "\".");
		} else {
			writer.println("Spooling is switched off.");
		}
	}
	
}
