/*
 * Wraps an input stream and reports end of stream once maxLength bytes have been read through it,
 * leaving any further bytes in the wrapped stream unread.
 */
package com.sap.dtr.console.io;

import java.io.IOException;
import java.io.InputStream;

public class LimitedLengthInputStream extends InputStream {

	private InputStream wrappedStream;
	private final long maxLength;
	private int bytesRead;

	public LimitedLengthInputStream(InputStream wrappedStream, long maxLength) {
		this.wrappedStream = wrappedStream;
		this.maxLength = maxLength;
	}

	public int read() throws IOException {
		if (bytesRead >= maxLength) {
			return -1;
		}
		int x = wrappedStream.read();
		if (x != -1) {
			bytesRead+=1;
		}
		return x;
	}

	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (bytesRead >= maxLength) {
			return -1;
		}
		long maxRemainingBytes = maxLength - bytesRead;
		// Clamps the request to what remains: with maxLength 10, 8 bytes already read and len 100,
		// at most 2 bytes are asked for.
		if (len > maxRemainingBytes) {
			len = (int) maxRemainingBytes;
		}
		int readThisTime = wrappedStream.read(b, off, len);
		if (readThisTime != -1) {
			bytesRead+=readThisTime;
		}
		return readThisTime;
	}

}
