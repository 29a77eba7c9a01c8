/*
 * Implements SyncListener with methods that do nothing, for callers that need a listener but
 * ignore every sync event.
 */
package com.sap.dtr.console.commands.service;

import com.sap.dtr.console.basis.Path;

class EmptySyncListener implements SyncListener
{
	public void deletedFile (Path fullPath) {}
	public void deletedFolder (Path fullPath) {}
	public void syncedFile (Path fullPath, int isn, String md5) {}
	public void syncedFolder (Path fullPath, int isn) {}
	public void syncFinished (int isn) {}
}
