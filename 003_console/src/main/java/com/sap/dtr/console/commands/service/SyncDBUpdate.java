/*
 * Records each sync event in a MountPoint: deletions remove the entry, synced files and folders
 * store their ISN, and finishing a sync stamps the root entry with the final ISN.
 */
package com.sap.dtr.console.commands.service;

import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.syncdb.MountPoint;
import com.sap.dtr.console.syncdb.MountPointEntry;
import com.sap.dtr.console.syncdb.SyncDB;

class SyncDBUpdate implements SyncListener {

    private final MountPoint mountPoint;

    private final MountPointEntry syncRoot;

    SyncDBUpdate(final MountPoint mountPoint, final MountPointEntry syncRoot) {

        this.mountPoint = mountPoint;
        this.syncRoot = syncRoot;
    }

    public void deletedFile(final Path fullPath) {

        mountPoint.deleteEntry(fullPath);
    }

    public void deletedFolder(final Path fullPath) {

        mountPoint.deleteEntry(fullPath);

    }

    public void syncedFile(final Path fullPath, final int isn, final String md5) {

        mountPoint.createOrUpdateSyncEntry(fullPath, isn, md5);
    }

    public void syncedFolder(final Path fullPath, final int isn) {

        // Folders carry no MD5, so null is stored, and only createSyncEntry is used, unlike files.
        mountPoint.createSyncEntry(fullPath, isn, null);
    }

    public void syncFinished(final int isn) {

        if (syncRoot != null) {

            // Skipped when no entry existed for the synced path before the sync.
            SyncDB.updateMountPointEntryDepthInfinity(mountPoint.getID(), syncRoot.getRelativePath(), isn);
        }
    }
}
