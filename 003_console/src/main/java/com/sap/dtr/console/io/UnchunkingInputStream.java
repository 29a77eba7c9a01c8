package com.sap.dtr.console.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a body in HTTP/1.1 chunked transfer coding (RFC 7230 section 4.1).
 * The wrapped stream is read exactly up to the CRLF that ends the chunked body and
 * never beyond it, since the same stream carries the next response (or the next part
 * of a multipart response). <code>close()</code> skips the rest of the chunked body but
 * does not close the wrapped stream.
 */
public class UnchunkingInputStream extends InputStream {

	private InputStream in;

	/** Bytes left in the current chunk */
	private long remaining;

	/** <code>true</code> once the first chunk header has been read */
	private boolean started;

	/** <code>true</code> once the last chunk and the trailer have been read */
	private boolean eof;

	public UnchunkingInputStream(InputStream in) {
		this.in = in;
	}

	public int read() throws IOException {
		if (!nextChunkIfNeeded()) {
			return -1;
		}
		int b = in.read();
		if (b == -1) {
			throw new IOException("Unexpected end of stream in chunked body");
		}
		remaining--;
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		if (!nextChunkIfNeeded()) {
			return -1;
		}
		// Reads never cross the chunk boundary, so the CRLF and the next response stay in the
		// wrapped stream; the cast is safe because the minimum is at most len.
		int n = in.read(b, off, (int) Math.min(len, remaining));
		if (n == -1) {
			throw new IOException("Unexpected end of stream in chunked body");
		}
		remaining -= n;
		return n;
	}

	public int available() throws IOException {
		// Capped by the bytes left in the current chunk, so bytes past it are never reported as
		// available.
		return eof ? 0 : (int) Math.min(remaining, in.available());
	}

	/** Skips the rest of the chunked body; the wrapped stream stays open. */
	public void close() throws IOException {
		byte[] buffer = new byte[1024];
		// Draining ends at the last chunk, leaving the wrapped stream positioned just after the
		// trailer.
		while (read(buffer, 0, buffer.length) != -1) {
		}
	}

	/**
	 * Reads the next chunk header if the current chunk is exhausted.
	 * @return <code>false</code> at the end of the chunked body
	 */
	private boolean nextChunkIfNeeded() throws IOException {
		if (eof) {
			return false;
		}
		if (remaining > 0) {
			return true;
		}
		// the data of a chunk is followed by CRLF
		if (started && readLine().length() > 0) {
			throw new IOException("Missing CRLF after chunk data");
		}
		started = true;
		String sizeLine = readLine();
		// Chunk extensions are dropped, e.g. "1a;name=v" gives size 0x1a = 26.
		int extension = sizeLine.indexOf(';');
		if (extension != -1) {
			sizeLine = sizeLine.substring(0, extension);
		}
		try {
			// A size beyond Long.MAX_VALUE throws NumberFormatException and is reported as an
			// invalid size.
			remaining = Long.parseLong(sizeLine.trim(), 16);
		} catch (NumberFormatException e) {
			throw new IOException("Invalid chunk size: " + sizeLine);
		}
		// parseLong accepts a leading minus, e.g. "-5", so a negative size has to be refused here.
		if (remaining < 0) {
			throw new IOException("Invalid chunk size: " + sizeLine);
		}
		if (remaining == 0) {
			// last chunk: skip the trailer fields up to the empty line
			while (readLine().length() > 0) {
			}
			eof = true;
			return false;
		}
		return true;
	}

	/** Reads a line up to LF, byte by byte, without the line end. */
	private String readLine() throws IOException {
		StringBuffer line = new StringBuffer();
		int b;
		// Byte by byte, so no byte after the LF is consumed from the shared stream.
		while ((b = in.read()) != '\n') {
			if (b == -1) {
				throw new IOException("Unexpected end of stream in chunked body");
			}
			line.append((char) b);
		}
		// Strips only the CR; a bare LF is accepted as a line end as well.
		if (line.length() > 0 && line.charAt(line.length() - 1) == '\r') {
			line.setLength(line.length() - 1);
		}
		return line.toString();
	}
}
