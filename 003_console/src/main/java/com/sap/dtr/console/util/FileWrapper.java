/*
 * Wraps a local File and reports its name, full path, size, a path with a shared root prefix
 * removed, and the file's MD5 digest as lowercase hex.
 */
package com.sap.dtr.console.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class FileWrapper extends FileAndResourceWrapper
{
	File f=null;
	/**
	 * Shared by every instance. It must be set before getFilenameWORoot is called, because at -1
	 * substring throws.
	 */
	static int rootFilesFolderNameLength=-1;
	public static void setRootFilesFolderNameLength(int length) { rootFilesFolderNameLength=length; }
	/**
	 * @return Returns the filename.
	 * @see #getFilenameWORoot()
	 */
	public String getFilename(){
		return f.getName();
	} // getFilename

	public FileWrapper getParent(){
		return FileAndResourceWrapper.createFileWrapper(f.getParentFile());
	} // getParent


	public FileWrapper(File file){
		f=file;
	} // constructor(file)

	public File getFile(){
		return f;
	} // getFile

	/**
	 * @return Returns the filename with full path.
	 * @see #getFilenameWORoot()
	 */
	public String getAbsoluteFilename(){
		return f.getPath();
	} // getAbsoluteFilename

	public String getFilenameWORoot(){
	    // Drops the first rootFilesFolderNameLength characters and turns backslashes into slashes.
	    // For example, length 8 on C:\files\a\b.txt gives /a/b.txt.
	    String s=f.getPath().substring(rootFilesFolderNameLength);
	    s=s.replace('\\','/');
	    return s;
	} // getFilenameWORoot

	public long    getSizeInBytes(){
		return f.length();
	} // getSizeInBytes

	/**
	 * @return Returns the MD5 checksum as hex string.
	 * @see #getFilenameWORoot()
	 */
	public String getMD5() 
	throws IOException
	{
		InputStream	in=	null;
		MessageDigest md=	null;
		try{
			md = MessageDigest.getInstance("MD5");
			in = new FileInputStream(f);
			byte[] buffer = new byte[1024];
			int count = 0;
			// Reads in 1024-byte chunks until read returns -1; a zero count adds nothing to the
			// digest.
			do
			{
				count = in.read(buffer);
				if (count > 0) md.update(buffer, 0, count);
			}
			while (count >= 0);
			in.close();
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		String s = "";

		byte digest[] = md.digest();
		for (int i = 0; i < digest.length; i++){
			// Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded pair. For
			// example, byte 0x0a gives 10a, then 0a.
			s = s + Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1);
		} // for
		return s;

	} // getMD5
} // class FileWrapper
