/*
 * Describes a stored mount point: its ID, name, local folder, remote and workspace paths and
 * server host and port, plus operations on its entries, each keyed by a path relative to the mount
 * point.
 */
package com.sap.dtr.console.syncdb;

import com.sap.dtr.console.basis.Path;

import java.io.File;

public interface MountPoint {

	int getID();
	String getName();
	File getLocalFolder();
	Path getRemotePath();
	Path getWorkspacePath();
	String getHost();
	int getPort();
	
	
	MountPointEntry createOrUpdateSyncEntry(Path relativePath, int isn, String md5);
	MountPointEntry createSyncEntry(Path relativePath, int isn, String md5);
	MountPointEntry createAdditionEntry(Path relativePath);
	boolean covers(Path relativePath);
	void deleteAllEntries(Path relativePath);
	void deleteEntry(Path relativePath);
	MountPointEntry getEntry(Path relativePath);


	
		
	void remove(boolean cleanUp);

	
}
