/*
 * Holds one sync record of a mount point: the mount point id, the entry path relative to the mount
 * point's remote path, an isn value and an MD5 string. Getters read the public fields, which
 * callers may also change directly.
 */
package com.sap.dtr.console.syncdb.internal;

import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.syncdb.MountPointEntry;

public class MountPointEntryImpl implements MountPointEntry {
	public int mountPointID;
	public Path relativePath;
	public int isn;
	public String md5;

	
	public MountPointEntryImpl ( int mountPointID, Path relativePath, int isn, String md5 )
	{
		this.mountPointID = mountPointID;
		this.relativePath = relativePath;
		this.isn = isn;
		this.md5 = md5;
	}

	public int getIsn() {
		return isn;
	}

	public String getMd5() {
		return md5;
	}

	public int getMountPointID() {
		return mountPointID;
	}

	public Path getRelativePath() {
		return relativePath;
	}
	
}
