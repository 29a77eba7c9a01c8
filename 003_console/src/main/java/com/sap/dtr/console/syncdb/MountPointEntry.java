/*
 * Read-only view of one stored entry: mount point ID, relative path, ISN and MD5.
 */
package com.sap.dtr.console.syncdb;

import com.sap.dtr.console.basis.Path;

public interface MountPointEntry {

	int getIsn();
	String getMd5();
	int getMountPointID();
	Path getRelativePath();

}
