package com.sap.dtr.client.lib.protocol.entities;

import com.sap.dtr.client.lib.protocol.IRequestEntity;
import com.sap.dtr.client.lib.protocol.IRequestStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Request entity that sends the content of a file.
 */
public class FileEntity implements IRequestEntity
{
	private File file;

	private String contentType;

	/**
	 * Creates an entity for a file.
	 * 
	 * @param file the file to be sent.
	 * @param contentType the content type to be sent, for example "text/plain".
	 */
	public FileEntity(File file, String contentType)
	{
		this.file = file;
		this.contentType = contentType;
	}

	public String getEntityType()
	{
		return "FileEntity";
	}

	/**
	 * Returns the length of the file.
	 */
	public long getContentLength()
	{
		return file.length();
	}

	public String getContentType()
	{
		return contentType;
	}

	public String getContentMD5()
	{
		return null;
	}

	/**
	 * Writes the content of the file, which is opened anew for each call.
	 */
	public void write(IRequestStream output) throws IOException
	{
		InputStream in = new FileInputStream(file);
		try
		{
			output.write(in);
		}
		finally
		{
			in.close();
		}
	}

	public void reset() throws IOException
	{
		//noop: the file is opened anew by write()
	}

	public boolean supportsReset()
	{
		return true;
	}
}
