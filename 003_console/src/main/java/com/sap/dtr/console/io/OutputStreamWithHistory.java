/*
 * Passes every write to the wrapped stream and then records the same bytes as output in the shared
 * IOHistory; a write that throws is not recorded.
 */
package com.sap.dtr.console.io;

import java.io.IOException;
import java.io.OutputStream;

public class OutputStreamWithHistory extends OutputStream {
	
	private OutputStream out;
	private IOHistory ioHistory;

	public OutputStreamWithHistory(OutputStream out, IOHistory ioHistory) {
		this.out = out;
		this.ioHistory = ioHistory;
	}
	
	public void write(int b) throws IOException {
		out.write(b);
		ioHistory.appendOutput((byte)b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		ioHistory.appendOutput(b, off, len);
	}

	public void flush() throws IOException {
		out.flush();
	}

}
