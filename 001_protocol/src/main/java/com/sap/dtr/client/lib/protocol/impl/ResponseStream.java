package com.sap.dtr.client.lib.protocol.impl;

import com.sap.dtr.client.lib.protocol.IResponseStream;
import com.sap.tc.logging.Location;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Response stream over the body of a response (or of a part), given as an InputStream that
 * ends where the body ends.
 * 
 * Closing or releasing the stream reads the rest of the body, but does not close the
 * underlying stream: so a connection stays in sync for its next request.
 */
public final class ResponseStream extends InputStream implements IResponseStream
{
	private static final Location TRACE = Location.getLocation(ResponseStream.class);

	private InputStream in;

	private Location wireTrace;

	/**
	 * Creates a response stream.
	 * 
	 * @param body the stream of the body, which ends (returns -1) where the body ends.
	 */
	public ResponseStream(InputStream body)
	{
		this.in = body;
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#available()
	 */
	public int available() throws IOException
	{
		return in.available();
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#read()
	 */
	public int read() throws IOException
	{
		int b = in.read();
		if (b >= 0 && wireTrace != null)
		{
			trace(new byte[] { (byte) b }, 0, 1);
		}
		return b;
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	public int read(byte[] b, int off, int len) throws IOException
	{
		int n = in.read(b, off, len);
		if (n > 0 && wireTrace != null)
		{
			trace(b, off, n);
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

	/* (non-Javadoc)
	 * @see java.io.InputStream#skip(long)
	 */
	public long skip(long n) throws IOException
	{
		return in.skip(n);
	}

	/**
	 * Reads and discards the remaining bytes of the body.
	 */
	public void skipContent() throws IOException
	{
		byte[] buf = new byte[4096];
		while (in.read(buf, 0, buf.length) >= 0)
		{
			//discard
		}
	}

	/**
	 * Discards the rest of the body; the underlying stream stays open.
	 */
	public void close() throws IOException
	{
		skipContent();
	}

	/* (non-Javadoc)
	 * @see com.sap.dtr.client.lib.protocol.IResponseStream#release()
	 */
	public void release() throws IOException
	{
		skipContent();
	}

	/* (non-Javadoc)
	 * @see com.sap.dtr.client.lib.protocol.IResponseStream#asStream()
	 */
	public InputStream asStream()
	{
		return this;
	}

	/* (non-Javadoc)
	 * @see com.sap.dtr.client.lib.protocol.IResponseStream#enableWireTrace()
	 */
	public void enableWireTrace()
	{
		wireTrace = TRACE;
	}

	/* (non-Javadoc)
	 * @see com.sap.dtr.client.lib.protocol.IResponseStream#enableWireTrace(Location location)
	 */
	public void enableWireTrace(Location location)
	{
		wireTrace = location;
	}

	/* (non-Javadoc)
	 * @see com.sap.dtr.client.lib.protocol.IResponseStream#disableWireTrace()
	 */
	public void disableWireTrace()
	{
		wireTrace = null;
	}

	/* (non-Javadoc)
	 * @see com.sap.dtr.client.lib.protocol.IResponseStream#isWireTraceEnabled()
	 */
	public boolean isWireTraceEnabled()
	{
		return wireTrace != null;
	}

	private void trace(byte[] b, int off, int len) throws UnsupportedEncodingException
	{
		if (wireTrace.beDebug())
		{
			wireTrace.debugT("read", "{0}", new Object[] { new String(b, off, len, "ISO-8859-1") });
		}
	}
}
