package com.sap.dtr.console.util;

import com.sap.dtr.console.Resource;

import java.io.File;
import java.io.IOException;

/**
 * Common view of a local file or a repository resource by name, size and MD5. Instances come from
 * the two static factories.
 */
abstract class FileAndResourceWrapper 
{
	static FileWrapper createFileWrapper(File f){
		FileWrapper result = new FileWrapper(f);
		return result;
	} // createFileWrapper(file)

	static ResourceWrapper createResourceWrapper(Resource r){
			return new ResourceWrapper(r);
	} // createResourceWrapper(resource)

	public abstract String  getFilenameWORoot();
	/**
	 * @return Returns the filename.
	 * @see #getFilenameWORoot()
	 */

	public abstract String  getFilename();

	/**
	 * @return Returns the filename with full path.
	 * @see #getFilenameWORoot()
	 */

	public abstract String  getAbsoluteFilename();

	public abstract long    getSizeInBytes();

	/**
	 * @return Returns the MD5 checksum as hex string.
	 * @see #getFilenameWORoot()
	 */

	public abstract String  getMD5() 
	throws IOException;

	/**
	 * Gives the bare name, not the full path.
	 */
	public String toString(){
		String result=getFilename();
		return result;
	}

} // FileAndResourceWrapper
