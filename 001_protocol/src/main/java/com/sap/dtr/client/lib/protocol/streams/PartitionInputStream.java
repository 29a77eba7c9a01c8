package com.sap.dtr.client.lib.protocol.streams;

import com.sap.dtr.client.lib.protocol.IResponseStream;
import com.sap.tc.logging.Location;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Response stream that reads a response stream in partitions: between
 * <code>beginPart(length)</code> and <code>endPart()</code> it reads only the next
 * <code>length</code> bytes (and then returns -1), outside a part it reads the underlying
 * stream as it is.
 */
public class PartitionInputStream extends InputStream implements IResponseStream
{
	private IResponseStream in;

	/**
	 * The bytes left in the current part, or -1 outside a part.
	 */
	private long remaining = -1;

	/**
	 * Creates a stream over a response stream.
	 */
	public PartitionInputStream(IResponseStream in)
	{
		this.in = in;
	}

	/**
	 * Begins a part: from now on, only the next <code>length</code> bytes are read.
	 */
	public void beginPart(long length)
	{
		remaining = length;
	}

	/**
	 * Ends the current part: the rest of the part is skipped.
	 * 
	 * @param skipBoundary whether to skip the line end (CRLF) after the part, too.
	 */
	public void endPart(boolean skipBoundary) throws IOException
	{
		if (remaining > 0)
		{
			skipContent();
		}
		remaining = -1;
		if (skipBoundary)
		{
			int ch = in.read();
			while (ch >= 0 && ch != '\n')
			{
				ch = in.read();
			}
		}
	}

	public int available() throws IOException
	{
		return (remaining < 0) ? in.available() : (int) Math.min(in.available(), remaining);
	}

	public int read() throws IOException
	{
		if (remaining == 0)
		{
			return -1;
		}
		int b = in.read();
		if (b >= 0 && remaining > 0)
		{
			remaining--;
		}
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		if (remaining == 0)
		{
			return -1;
		}
		int n = in.read(b, off, (remaining < 0) ? len : (int) Math.min(len, remaining));
		if (n > 0 && remaining > 0)
		{
			remaining -= n;
		}
		return n;
	}

	/* (non-Javadoc)
	 * @see com.sap.dtr.client.lib.protocol.IResponseStream#read(java.lang.StringBuffer, java.lang.String)
	 */
	public int read(StringBuffer b, String enc) throws IOException, UnsupportedEncodingException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int n = read(bytes);
		if (n > 0)
		{
			b.append(bytes.toString(enc));
		}
		return n;
	}

	/* (non-Javadoc)
	 * @see com.sap.dtr.client.lib.protocol.IResponseStream#read(java.io.OutputStream)
	 */
	public int read(OutputStream destination) throws IOException
	{
		byte[] buf = new byte[4096];
		int total = -1;
		int n;
		while ((n = read(buf, 0, buf.length)) >= 0)
		{
			destination.write(buf, 0, n);
			total = (total < 0 ? 0 : total) + n;
		}
		return total;
	}

	public long skip(long n) throws IOException
	{
		byte[] buf = new byte[4096];
		long skipped = 0;
		while (skipped < n)
		{
			int m = read(buf, 0, (int) Math.min(buf.length, n - skipped));
			if (m < 0)
			{
				break;
			}
			skipped += m;
		}
		return skipped;
	}

	/**
	 * Skips the rest of the current part, or outside a part the rest of the stream.
	 */
	public void skipContent() throws IOException
	{
		if (remaining < 0)
		{
			in.skipContent();
			return;
		}
		skip(remaining);
	}

	/**
	 * Skips the rest of the current part, or outside a part closes the underlying stream.
	 */
	public void close() throws IOException
	{
		if (remaining < 0)
		{
			in.close();
			return;
		}
		skip(remaining);
	}

	/**
	 * Skips the rest of the current part, or outside a part releases the underlying stream.
	 */
	public void release() throws IOException
	{
		if (remaining < 0)
		{
			in.release();
			return;
		}
		skip(remaining);
	}

	public InputStream asStream()
	{
		return this;
	}

	public void enableWireTrace()
	{
		in.enableWireTrace();
	}

	public void enableWireTrace(Location location)
	{
		in.enableWireTrace(location);
	}

	public void disableWireTrace()
	{
		in.disableWireTrace();
	}

	public boolean isWireTraceEnabled()
	{
		return in.isWireTraceEnabled();
	}
}
