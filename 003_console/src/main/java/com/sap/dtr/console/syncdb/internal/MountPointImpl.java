package com.sap.dtr.console.syncdb.internal;

import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.basis.fileutil.Util;
import com.sap.dtr.console.syncdb.MountPoint;
import com.sap.dtr.console.syncdb.MountPointEntry;
import com.sap.dtr.console.syncdb.SyncDB;

import java.io.File;

/**
 * Default MountPoint implementation.
 * Entries are stored and looked up via {@link SyncDB}.
 *
 */
public class MountPointImpl implements MountPoint 
{
	/**
	 * Unique database identifier.
	 */
	private int id;
	
	/**
	 * Name of this mount point.
	 */
	private String name;
	
	/**
	 * Local filesystem folder associated with this mount point.
	 */
	private File localFolder;
	
	/**
	 * Path to remote path in repository (no URL).
	 */
	private Path remotePath;
	
	/**
	 * Path to workspace in repository (no URL).
	 */
	private Path workspacePath;
	
	/**
	 * Target host name/IP address.
	 */
	private String host;
	
	/**
	 * Target port number. 
	 */
	private int port;
	
	
	/**
	 * Leaves every field unset. remotePath must be set before covers() or any entry method is
	 * called, because those methods dereference it.
	 */
	public MountPointImpl ()
	{
	}
	
	public MountPointImpl (int id, String name, File localFolder, Path remotePath, String host, int port, Path workspacePath)
	{
		this.id = id;
		this.name = name;
		this.localFolder = localFolder;
		this.remotePath = remotePath;
		this.host = host;
		this.port = port;
		this.workspacePath = workspacePath;
	}
	
	public void setID (int id)
	{
		this.id = id;
	}
	
	public void setName (String name)
	{
		this.name = name;
	}

	public int getID()
	{
		return this.id;
	}
	
	public String getName()
	{
		return this.name;
	}

	public MountPointEntry createAdditionEntry(Path fullPath)
	{	
		return null;
	}
	
	/**
	 * Updates the entry for the given path if it exists, otherwise creates it.
	 */
	public MountPointEntry createOrUpdateSyncEntry(Path fullPath, int isn, String md5)
	{
		// SyncDB stores entries under this mount point's ID plus the path relative to remotePath,
		// not under the full path.
		Path mountPointEntryRelativePath = this.remotePath.getRelativePathFor(fullPath);
		MountPointEntry current = SyncDB.getMountPointEntry(this.id, mountPointEntryRelativePath);
		if ( current != null ) // update
			return SyncDB.updateMountPointEntry(this.id, mountPointEntryRelativePath, isn, md5);
		// else
		return SyncDB.createMountPointEntry(this.id, mountPointEntryRelativePath, isn, md5);		
	}
	
	/**
	 * Creates the entry for the given path only if none exists yet; returns <code>null</code> otherwise.
	 */
	public MountPointEntry createSyncEntry(Path fullPath, int isn, String md5)
	{
		Path mountPointEntryRelativePath = this.remotePath.getRelativePathFor(fullPath);
		// An existing entry is left unchanged and null is returned, so a null result means the
		// entry was already present.
		MountPointEntry current = SyncDB.getMountPointEntry(this.id, mountPointEntryRelativePath);
		if ( current == null )
			return SyncDB.createMountPointEntry(this.id, mountPointEntryRelativePath, isn, md5);		
		// else
		return null;
	}

	/**
	 * @return the host
	 */
	public String getHost() {
		return host;
	}

	/**
	 * @return the localFolder
	 */
	public File getLocalFolder() {
		return localFolder;
	}

	/**
	 * @return the port
	 */
	public int getPort() {
		return port;
	}

	/**
	 * @return the remotePath
	 */
	public Path getRemotePath() {
		return remotePath;
	}

	/**
	 * @param host the host to set
	 */
	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * @param localFolder the localFolder to set
	 */
	public void setLocalFolder(File localFolder) {
		this.localFolder = localFolder;
	}

	/**
	 * @param port the port to set
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * @param remotePath the remotePath to set
	 */
	public void setRemotePath(Path remotePath) {
		this.remotePath = remotePath;
	}

	/**
	 * @return the workspacePath
	 */
	public Path getWorkspacePath() {
		return workspacePath;
	}

	/**
	 * @param workspacePath the workspacePath to set
	 */
	public void setWorkspacePath(Path workspacePath) {
		this.workspacePath = workspacePath;
	}
	
	
	/**
	 * The entry methods compute their paths relative to remotePath, so their arguments are
	 * expected to be covered in this sense.
	 */
	public boolean covers ( Path p )
	{
		return this.remotePath.isPrefixOf (p);
	}

	
	/**
	 * Passes root to SyncDB.deleteMountPointEntries relative to remotePath, scoped to this mount
	 * point's ID.
	 */
	public void deleteAllEntries(Path root) 
	{	
		Path mountPointEntryRelativePath = this.remotePath.getRelativePathFor(root);
		SyncDB.deleteMountPointEntries(this.id, mountPointEntryRelativePath);
	}
	
	public void deleteEntry(Path fullPath)
	{
		Path entryRelativePath = this.remotePath.getRelativePathFor(fullPath);
		SyncDB.deleteMountPointEntry(this.id, entryRelativePath);
	}
	
	public MountPointEntry getEntry(Path fullPath)
	{
		Path mountPointEntryRelativePath = this.remotePath.getRelativePathFor(fullPath);
		return SyncDB.getMountPointEntry(this.id, mountPointEntryRelativePath);
	}
	
	public void remove(boolean removeLocalFiles)
	{
		// The database rows go first. If this call throws, the local folder is left untouched, and
		// with removeLocalFiles false it always stays on disk.
		SyncDB.deleteMountPoint(this.id);
		if (removeLocalFiles)	Util.deleteFolder (this.localFolder);
	}
	
}
