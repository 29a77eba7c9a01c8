package com.sap.dtr.cmdlinefwk.support.specialcmds;

import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.cmdlinefwk.ICommandLineResponseWriter;
import com.sap.dtr.cmdlinefwk.IWritingCommand;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

/**
 * A command that allows the execution of OS commands in a separate 
 * process from within the command line shell.
 */
public class ExecCommand implements Runnable, IWritingCommand {
	/**
	 * Both pipe threads print to this writer and lock on it, so their output blocks are not
	 * interleaved.
	 */
	private ICommandLineResponseWriter writer;
	 
	private String command;
	private String[] env;
	private String dir;
	
	/**
	 * Sets the command to be executed.
	 * 
	 * @param command
	 */
	public void setCommand(String command) {
		this.command = command;
	}

	/**
	 * @see java.lang.Process
	 */
	public String getDir() {
		return dir;
	}
	/**
	 * @see java.lang.Process
	 */
	public void setDir(String dir) {
		this.dir = dir;
	}
	
	/**
	 * @see java.lang.Process
	 */
	public String[] getEnv() {
		return env;
	}
	
	/**
	 * @see java.lang.Process
	 */
	public void setEnv(String[] env) {
		this.env = env;
	}
	
	
	
	public void setWriter(ICommandLineResponseWriter writer) {
		this.writer = writer;
	}

	/**
	 * Executes the specified command by calling the <tt>Runtime.exec</tt> function.
	 * 
	 */
	public void run() {
		File workingDirectory = null;
		if (dir != null) {
			workingDirectory = new File(dir);
		}
		try {
			Runtime runtime = Runtime.getRuntime();
			// Runtime.exec(String, ...) splits the command at whitespace. A null env inherits the
			// current environment, and a null directory uses the current working directory.
			Process process = runtime.exec(command, env, workingDirectory);
			// process.getInputStream() delivers the child's standard output.
			StreamToWriterPipe stdinPipe = new StreamToWriterPipe("stdin", process.getInputStream());
			StreamToWriterPipe stderrPipe = new StreamToWriterPipe("stderr", process.getErrorStream());
			// Both streams are drained on their own threads while waitFor blocks, so the child is
			// not stalled by a full output pipe.
			stdinPipe.start();
			stderrPipe.start();
			process.waitFor();
			// wait until both pipes have forwarded all output
			while (stdinPipe.isAlive() || stderrPipe.isAlive()) {};
		} catch (Exception e) {
			// Any failure, including an IOException from exec or an interrupted waitFor, is
			// wrapped together with the command text.
			throw new CommandLineException
				("Exception while executing process \"" + command + "\": " + e.getMessage(), e);
		}
	}

	/**
	 * Transports characters from the input stream to the output writer. 
	 */
	public class StreamToWriterPipe implements Runnable {
		
		private String name;
		
		private InputStream inputStream;
		
		private Thread thread;

		/**
		 * Construct a character pipe.
		 * 
		 * @param name
		 * @param in
		 */
		public StreamToWriterPipe (String name, InputStream in) {
			this.name = name;
			this.inputStream = in;
		}

		/**
		 * Start the transport of characters. 
		 */
		public void start () {
			thread = new Thread(this);
			thread.start();
		}

		/**
		 * Read data from input and forward it to output.
		 */
		public void run() {
			try {								
				// read the whole stream first, so that the other pipe is never blocked
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				for (int b; (b = inputStream.read()) != -1;) {
					buffer.write(b);
				}
				// Each stream is printed as one block under the writer lock, followed by a line
				// break.
				synchronized (writer) {
					writer.print(new ByteArrayInputStream(buffer.toByteArray()));
					writer.println();
				}
				inputStream.close();
			} catch (Exception ex) {
				throw new CommandLineException("Problem with reading from stream \"" + name + "\"", ex);
			}
		}

		public boolean isAlive() {
			// This returns false before start() has been called.
			if (thread != null) {
				return thread.isAlive();
			} else {
				return false;
			}
		}
	}
	
	
}
