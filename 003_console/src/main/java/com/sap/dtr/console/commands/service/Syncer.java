/*
 * Brings remote repository content into local folders through a list-collection report, targeting
 * a fresh temporary folder, a mount point tracked in SyncDB, or a given folder. Each sync resolves
 * the path against the Session and requests path, length, MD5, deleted and type properties. It
 * then hands the 200 response to ListCollectionResponseFormatter together with the target folder
 * and a SyncListener. The response's sequence-number header is kept in a field and read back
 * through getSyncedToIsn. Helpers create and remove temporary folders and find where the workspace
 * part of a path ends.
 */
package com.sap.dtr.console.commands.service;

import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.cmdlinefwk.ICommandLineResponseWriter;
import com.sap.dtr.console.FailOnAllResponsesAdapter;
import com.sap.dtr.console.Resource;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.deltav.ListCollectionReportRequest;
import com.sap.dtr.console.deltav.OkResponse;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.deltav.Session;
import com.sap.dtr.console.formatters.ListCollectionResponseFormatter;
import com.sap.dtr.console.namespace.PropertyName;
import com.sap.dtr.console.namespace.PropertyNamesList;
import com.sap.dtr.console.syncdb.MountPoint;
import com.sap.dtr.console.syncdb.MountPointEntry;
import com.sap.dtr.console.syncdb.SyncDB;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

public class Syncer {

    private final Session session;

    private final ICommandLineResponseWriter writer;

    private final boolean detailedOutput;

    private final boolean progress;

    /**
     * Null until a sync receives a 200 response; each later sync on the same instance overwrites
     * it.
     */
    private String syncedToIsn;

    public Syncer(final Session session, final ICommandLineResponseWriter writer, final boolean detailedOutput,
            final boolean progress) {
        this.session = session;
        this.writer = writer;
        this.detailedOutput = detailedOutput;
        this.progress = progress;
    }

    /**
     * Without a writer, output falls back to no detailed output and no progress.
     */
    public Syncer(final Session session) {
        this.session = session;
        this.writer = null;
        this.detailedOutput = false;
        this.progress = false;
    }

    public File createTempFolder(final String prefix, final String suffix) throws IOException {

        // The temporary file only reserves a unique name; it is deleted and a directory is created
        // under that name. File.deleteOnExit removes a directory only if it is empty at JVM exit.
        File ret = File.createTempFile(prefix, suffix);
        ret.delete();
        ret.mkdirs();
        ret.deleteOnExit();

        return ret;
    }

    /**
     * Removes the tree bottom-up, because a directory can only be deleted once its children are
     * gone.
     */
    public void deleteFolder(final File folder) {

        File[] children = folder.listFiles();
        for (int i = 0; i < children.length; i++) {
            if (children[i].isDirectory()) {
                deleteFolder(children[i]);
            } else {
                children[i].delete();
            }
        }
        folder.delete();
    }

    /**
     * Synchronizes the given remote path into a new temporary folder
     */
    public File sync(final Path path) throws ResponseParsingException, IOException {

        Path absoluteRemotePath = session.createAbsolutePath(path);

        // The offset splits the absolute path into the workspace prefix and the path inside it; -1
        // makes this method return null without creating a folder.
        int wsStart = getWorkspaceStart(absoluteRemotePath);
        if (wsStart != -1) {
            Path workspacePath = new Path(absoluteRemotePath.toString().substring(0, wsStart));
            File tmp = createTempFolder("Syncer_" + absoluteRemotePath.getName(), "tmp");
            sync(workspacePath, absoluteRemotePath, tmp);
            return tmp;
        } else {
            return null;
        }
    }

    /**
     * Walks one path segment at a time by matching child names. For "a/b" it finds child a of
     * root, then child b of a. It returns null as soon as a segment has no match, so an empty
     * segment from a leading or doubled slash yields null. A null, empty or "." path returns root
     * itself.
     */
    public static File navigateToSubDir(final File root, final String pathToSubDir) {

        if (pathToSubDir == null || pathToSubDir.equals(".") || pathToSubDir.length() == 0) {

            return root;
        }

        String[] parts = pathToSubDir.split("/");

        File actChildren[];
        File folder = root;

        for (int i = 0; i < parts.length; i++) {
            // a missing part or a file in the middle of the path means the sub dir does not exist
            if (folder == null) {
                return null;
            }
            actChildren = folder.listFiles();
            if (actChildren == null) {
                return null;
            }
            folder = null;
            for (int j = 0; j < actChildren.length; j++) {
                if (actChildren[j].getName().equals(parts[i])) {
                    folder = actChildren[j];
                    break;
                }
            }
        }

        return folder;
    }

    /**
     * Reads the resource's XCM_path with depth 0 and returns the length of the prefix before it.
     * For "/ws/dev/src/a" with XCM_path "/src/a", 13 - 6 gives 7, the end of "/ws/dev". It returns
     * -1 unless exactly one resource comes back and the full path ends with that value.
     */
    public int getWorkspaceStart(final Path sp) throws ResponseParsingException, IOException {

        Propfinder pf = new Propfinder(session);
        Resource[] ret = pf.propfind(sp, "0", new PropertyNamesList().add(PropertyName.XCM_path));

        if (ret.length != 1) {
            return -1;
        }

        String fullPath = sp.toString();
        String pathInsideWorkspace = ret[0].getProperty(PropertyName.XCM_path).getValueAsString();

        if (!fullPath.endsWith(pathInsideWorkspace)) {
            return -1;
        } else {
            return fullPath.length() - pathInsideWorkspace.length();
        }
    }

    /**
     * Performs a synchronization within a mount point
     */
    public void sync(final Path remotePath, final String mountPointName, final Long toTime)
            throws ResponseParsingException, IOException {

        Path absoluteRemotePath = session.createAbsolutePath(remotePath);

        // Both checks throw CommandLineException before any request is sent.
        MountPoint mountPoint = SyncDB.getMountPoint(mountPointName);
        if (mountPoint == null) {
            throw new CommandLineException(MessageFormat.format(
                    Messages.getString("Syncer.MountPointUnknown_Exception"), mountPointName));
        }

        if (!mountPoint.covers(absoluteRemotePath)) {
            throw new CommandLineException(MessageFormat.format(Messages
                    .getString("Syncer.RemotePathNotUnderRemotePathOfMountPoint_Exception"), absoluteRemotePath, mountPoint
                    .getRemotePath()));
        }

        final PropertyNamesList pl = (new PropertyNamesList()).add(PropertyName.XCM_path).add(
                PropertyName.DAV_getcontentlength).add(PropertyName.XCM_content_MD5).add(PropertyName.XCM_deleted).add(
                PropertyName.DAV_resourcetype).add(PropertyName.XCM_resource_type);
        ListCollectionReportRequest request = null;
        MountPointEntry mountPointEntry = mountPoint.getEntry(absoluteRemotePath);

        // A known entry makes the report incremental from its stored ISN; without one, the whole
        // subtree is listed. toTime is passed in both cases.
        if (mountPointEntry != null) {
            // start ISN
            request = new ListCollectionReportRequest(session, absoluteRemotePath, pl, mountPointEntry.getIsn(), toTime);
        } else {
            request = new ListCollectionReportRequest(session, absoluteRemotePath, pl, toTime);
        }

        // create sync listener
        final SyncListener listener = new SyncDBUpdate(mountPoint, mountPointEntry);

        // Only the 200 response is handled here; the formatter gets the mount point's workspace
        // path, remote path and local folder.
        request.execute(new FailOnAllResponsesAdapter() {

            @Override
            public void process_200_Ok(final OkResponse response) {

                syncedToIsn = response.getHeaders().get("sequence-number").value();
                ListCollectionResponseFormatter formatter = new ListCollectionResponseFormatter(response, writer, pl,
                        mountPoint.getWorkspacePath(), mountPoint.getRemotePath(), mountPoint.getLocalFolder(),
                        detailedOutput, progress, listener);
                formatter.format();
            }

        });

    }

    /**
     * Performs a synchronization on a given subpath
     */
    public void sync(final Path workspacePath, final Path remotePath, final File localFolder)
            throws ResponseParsingException, IOException {

        final Path absoluteRemotePath = session.createAbsolutePath(remotePath);

        final PropertyNamesList pl = new PropertyNamesList().add(PropertyName.XCM_path).add(PropertyName.DAV_getcontentlength)
                .add(PropertyName.XCM_content_MD5).add(PropertyName.XCM_deleted).add(PropertyName.DAV_resourcetype).add(
                        PropertyName.XCM_resource_type);
        // No start ISN and no time limit, so the full subtree is always listed.
        ListCollectionReportRequest request = new ListCollectionReportRequest(session, absoluteRemotePath, pl, null);

        request.execute(new FailOnAllResponsesAdapter() {

            @Override
            public void process_200_Ok(final OkResponse response) {

                syncedToIsn = response.getHeaders().get("sequence-number").value();
                // EmptySyncListener is used, so this variant records nothing in SyncDB.
                ListCollectionResponseFormatter formatter = new ListCollectionResponseFormatter(response, writer, pl,
                        workspacePath, absoluteRemotePath, localFolder, detailedOutput, progress,
                        new EmptySyncListener());
                formatter.format();
            }

        });
    }

    public String getSyncedToIsn() {
        return syncedToIsn;
    }

}
