/*
 * Reads through another stream and copies every byte it returns into an IOHistory as input, so the
 * history holds exactly what the caller consumed.
 */
package com.sap.dtr.console.io;

import java.io.IOException;
import java.io.InputStream;

public class InputStreamWithHistory extends InputStream {
	
	private InputStream in;
	private IOHistory ioHistory;

	public InputStreamWithHistory(InputStream in, IOHistory ioHistory) {
		this.in = in;
		this.ioHistory = ioHistory;
	}
	
	public int read() throws IOException {
		int b = in.read();
		if (b != -1) {
			ioHistory.appendInput((byte)b);
		}
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int n = in.read(b, off, len);
		// A -1 end marker or a zero-length read adds nothing to the history.
		if (n > 0) {
			ioHistory.appendInput(b, off, n);
		}
		return n;
	}

	public int available() throws IOException {
		return in.available();
	}

	public void close() throws IOException {
		in.close();
	}

}
