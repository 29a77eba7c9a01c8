package com.sap.dtr.console.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes the wrapped stream through and closes it exactly once: at its end
 * (the first -1) or on <code>close()</code>. After that, <code>read</code> returns -1.
 * Used for a response body that ends when the server closes the connection.
 */
public class AutoClosingInputStream extends FilterInputStream {

	private boolean closed;

	public AutoClosingInputStream(InputStream in) {
		super(in);
	}

	public int read() throws IOException {
		if (closed) {
			return -1;
		}
		int b = super.read();
		if (b == -1) {
			close();
		}
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (closed) {
			return -1;
		}
		int n = super.read(b, off, len);
		if (n == -1) {
			close();
		}
		return n;
	}

	public int available() throws IOException {
		return closed ? 0 : super.available();
	}

	public void close() throws IOException {
		if (!closed) {
			closed = true;
			super.close();
		}
	}
}
