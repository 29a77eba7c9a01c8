package com.sap.dtr.client.lib.protocol.entities;

import com.sap.dtr.client.lib.protocol.IRequestEntity;
import com.sap.dtr.client.lib.protocol.IRequestStream;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Request entity built from text, typically an XML body. The text is appended piece by piece
 * and sent encoded with the charset of the entity.
 */
public final class StringEntity implements IRequestEntity
{
	private StringBuffer buffer = new StringBuffer();

	private String mimeType;

	private String charset;

	/**
	 * Creates an empty entity.
	 * 
	 * @param mimeType the MIME type, for example "text/xml".
	 * @param charset the charset to encode the text with, for example "UTF-8".
	 */
	public StringEntity(String mimeType, String charset)
	{
		this.mimeType = mimeType;
		this.charset = charset;
	}

	/**
	 * Appends a string to the text.
	 * 
	 * @return the buffer that holds the text.
	 */
	public StringBuffer append(String s)
	{
		return buffer.append(s);
	}

	/**
	 * Appends a character to the text.
	 * 
	 * @return the buffer that holds the text.
	 */
	public StringBuffer append(char c)
	{
		return buffer.append(c);
	}

	/**
	 * Appends the decimal form of a number to the text.
	 * 
	 * @return the buffer that holds the text.
	 */
	public StringBuffer append(int i)
	{
		return buffer.append(i);
	}

	/**
	 * Appends the string form of an object to the text.
	 * 
	 * @return the buffer that holds the text.
	 */
	public StringBuffer append(Object o)
	{
		return buffer.append(o);
	}

	public String getEntityType()
	{
		return "StringEntity";
	}

	/**
	 * Returns the number of bytes of the encoded text.
	 */
	public long getContentLength()
	{
		try
		{
			return buffer.toString().getBytes(charset).length;
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e.toString());
		}
	}

	/**
	 * Returns the MIME type with the charset, for example "text/xml; charset=UTF-8".
	 */
	public String getContentType()
	{
		return mimeType + "; charset=" + charset;
	}

	public String getContentMD5()
	{
		return null;
	}

	public void write(IRequestStream output) throws IOException
	{
		output.write(buffer.toString(), charset);
	}

	public void reset() throws IOException
	{
		//noop: the text can be written again
	}

	public boolean supportsReset()
	{
		return true;
	}
}
