/*
 * Static helpers for copying streams, reading or skipping an exact number of bytes, and draining
 * input. A stream that ends too early while reading or skipping raises
 * UnexpectedEndOfStreamException.
 */
package com.sap.dtr.console.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtil {

	private static final byte[] SKIP_BUFFER = new byte[1024];

	public static long copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[32768];
		int read;
		long totalCopied = 0;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
			totalCopied+=read;
		}
		out.flush();
		return totalCopied;
	}

	public static byte[] readExactBytesCount(InputStream in, int byteCount) throws UnexpectedEndOfStreamException, IOException {
		byte[] result = new byte[byteCount];
		int totalRead = 0;
		int read;
		// Loops because a single read may return fewer bytes than asked; the exception carries the
		// expected count and the count actually read.
		while (totalRead < byteCount) {
			read = in.read(result, totalRead, byteCount-totalRead);
			if (read == -1) {
				throw new UnexpectedEndOfStreamException(byteCount, totalRead);
			}
			totalRead += read;
		}
		return result;
	}

	public static void skipExactBytesCount(InputStream in, int byteCount) throws IOException {
		int totalSkipped = 0;
		while (totalSkipped < byteCount) {
			if (in.read() == -1) {
				break;
			}
			totalSkipped+=1;
		}
		if (totalSkipped < byteCount) {
			throw new UnexpectedEndOfStreamException(byteCount, totalSkipped);
		}
	}
	
	/**
	 * Reads to the end and discards the data. An IOException whose message is exactly "Stream
	 * closed" ends the drain quietly; any other is rethrown.
	 */
	public static void consumeStream(InputStream in) throws IOException {
		try {
			while (in.read(SKIP_BUFFER) != -1) {}
		} catch (IOException e) {
			if (!"Stream closed".equals(e.getMessage())) {
				throw e;
			}
		}
	}

}
