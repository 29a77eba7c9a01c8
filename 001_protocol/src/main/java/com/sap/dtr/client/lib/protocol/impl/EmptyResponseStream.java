package com.sap.dtr.client.lib.protocol.impl;

import com.sap.dtr.client.lib.protocol.IResponseStream;
import com.sap.tc.logging.Location;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Response stream of length=0
 * 
 * This is thread-safe, since when reaching the end of
 * the stream, we will always return -1.
 */
public final class EmptyResponseStream extends InputStream implements IResponseStream
{
	/**
	 * One shared instance serves every caller; it holds no state, so callers on different threads
	 * cannot disturb each other.
	 */
	private static final EmptyResponseStream singleton = new EmptyResponseStream();

	/**
	 * Returns the singleton-object of this class.
	 */
	public static EmptyResponseStream getInstance()
	{
		return singleton;
	}
	
	/**
	 * Private so that getInstance is the only way to obtain an instance.
	 */
	private EmptyResponseStream()
	{
		//noop
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#available()
	 */
	public int available()
		throws IOException
	{
		return 0;
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#read()
	 */
	public int read() throws IOException
	{
		// End of stream on the first call and every later one.
		return -1;
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	public int read(byte[] b, int off, int len) throws IOException
	{
		// Returns -1 even when len is 0, and b, off and len are never checked.
		return -1;
	}

	/* (non-Javadoc)
	 * @see com.sap.dtr.client.lib.protocol.IResponseStream#read(java.lang.StringBuffer, java.lang.String)
	 */
	public int read(StringBuffer b, String enc)	throws IOException, UnsupportedEncodingException 
	{
		
		return -1;
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#skip(long)
	 */
	public long skip(long n) throws IOException
	{
		return -1;
	}
	
	/**
	 * Reads and discards the remaining bytes from the underlying
	 * stream.
	 * 
	 */
	public void skipContent() throws IOException
	{
		//noop
	};

	/**
	 * Closes the stream and releases any resources associated with it (such as
	 * sockets).
	 */
	public void close() throws IOException
	{
		//noop
	}

	/* (non-Javadoc)
	 * @see com.sap.dtr.client.lib.protocol.IResponseStream#release()
	 */
	public void release() throws IOException
	{
		//noop
	}

	/* (non-Javadoc)
	 * @see com.sap.dtr.client.lib.protocol.IResponseStream#read(java.io.OutputStream)
	 */
	public int read(OutputStream destination)
			throws IOException
	{
		// Nothing is ever written to destination.
		return -1;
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
		//noop
	}	
	
	/* (non-Javadoc)
	 * @see com.sap.dtr.client.lib.protocol.IResponseStream#enableWireTrace(Location location)
	 */
	public void enableWireTrace(Location location)
	{
		//noop
	}	
	
	/* (non-Javadoc)
	 * @see com.sap.dtr.client.lib.protocol.IResponseStream#disableWireTrace()
	 */
	public void disableWireTrace()
	{
		//noop
	}	
	
	/* (non-Javadoc)
	 * @see com.sap.dtr.client.lib.protocol.IResponseStream#isWireTraceEnabled()
	 */
	public boolean isWireTraceEnabled()
	{
		// Stays false even after enableWireTrace, since both enable methods do nothing.
		return false;
	}

}
