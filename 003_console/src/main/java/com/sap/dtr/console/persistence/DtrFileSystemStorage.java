/*
 * Exposes a DTR repository as a path-based file-system storage. Most operations join a relative
 * Path to a workspace root under /ws/, fetch the resource through the session, and turn the
 * outcome into persistence exceptions. Reads fetch only the properties they need. Writes go
 * through PutTemplate or MkDirTemplate with checkout in place, and delete runs its own activity.
 * Response-status errors first pass through handleUnexpectedResponceStatusException, which maps
 * 401 and 503. Each operation then maps or rethrows the remaining statuses itself. Instances are
 * identified by root and session together.
 */
package com.sap.dtr.console.persistence;

import com.sap.dtr.console.CheckinConflictsException;
import com.sap.dtr.console.IResource;
import com.sap.dtr.console.Resource;
import com.sap.dtr.console.basis.DateUtil;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.commands.UnexpectedResponseStatusException;
import com.sap.dtr.console.commands.values.ActivityValue;
import com.sap.dtr.console.deltav.Connection;
import com.sap.dtr.console.deltav.ResponseStatus;
import com.sap.dtr.console.deltav.Session;
import com.sap.dtr.console.namespace.PropertyName;
import com.sap.dtr.console.namespace.PropertyNamesList;
import com.sap.dtr.console.persistence.exceptions.DeletingPersistenceException;
import com.sap.dtr.console.persistence.exceptions.MetaDataPersistenceException;
import com.sap.dtr.console.persistence.exceptions.NotAFilePersistenceException;
import com.sap.dtr.console.persistence.exceptions.NotAFolderPersistenceException;
import com.sap.dtr.console.persistence.exceptions.NotAvailablePersistenceException;
import com.sap.dtr.console.persistence.exceptions.NotFoundPersistenceException;
import com.sap.dtr.console.persistence.exceptions.PersistenceException;
import com.sap.dtr.console.persistence.exceptions.ResourceExistsAlreadyPersistenceException;
import com.sap.dtr.console.persistence.exceptions.UnauthorizedPersistenceException;
import com.sap.dtr.console.persistence.exceptions.WritingPersistenceException;
import com.sap.dtr.console.util.MkDirTemplate;
import com.sap.dtr.console.util.PutTemplate;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implementation of <code>IFileSystemStorage</code> for DTR.
 */
public class DtrFileSystemStorage extends AbstractFileSystemStorage implements IRepositoryFileSystemStorage {
    /**
     * Every remote call goes through this session. Together with root it also defines equality and
     * the hash code.
     */
    private final Session session;

    /**
     * Absolute DTR path that every relative path is appended to. The constructor guarantees it
     * starts with "/ws/".
     */
    private final Path root;

    /**
     * Constructor.
     * 
     * @param session
     *            the DTR session used by this <code>DtrFileSystemStorage</code>.
     * @param root
     *            The DTR path of this storage. Must be workspace relative (i.e., start with <code>/ws/</code>).
     * 
     * @throws IllegalStateException
     *             for a path without the prefix <code>/ws/</code>
     */
    public DtrFileSystemStorage(final Session session, final Path root) {
        // The session ID becomes this storage's ID, which toString shows via getID().
        super(session.getID());
        this.session = session;
        // The check is a plain string prefix test, so "/ws" alone or a path like "/wsx/a" is
        // rejected with an IllegalStateException before root is assigned.
        if (!root.toString().startsWith("/ws/")) { //$NON-NLS-1$
            throw new IllegalStateException(MessageFormat.format(Messages.getString("DtrFileSystemStorage.RootPathForDtrFileSystemRepositoryMustBeWorkspacePath_Exception"), root.toString())); //$NON-NLS-1$
        }
        this.root = root;
    }

    /**
     * Returns the session of this <code>DtrFileSystemStorage</code>.
     * 
     * @return the session of this <code>DtrFileSystemStorage</code>.
     */
    public Session getSession() {
        return session;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isAvailable() {
        try {
            // "." asks whether the root itself exists. Any PersistenceException is turned into
            // false, while other runtime exceptions still propagate.
            return exists(new Path("."));
        } catch (PersistenceException e) {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void create() throws UnauthorizedPersistenceException, NotAvailablePersistenceException, WritingPersistenceException {
        // Sets up the fixed layout /ws/phoenix with a contextstore workspace. It uses absolute
        // paths and does not depend on root; an IOException anywhere becomes
        // NotAvailablePersistenceException.
        try {
            // Fetch workspace root
            IResource ws = Resource.fetchResource(session, new Path("/ws"), new PropertyNamesList()); //$NON-NLS-1$
            // A null fetch result means the resource does not exist on the server.
            if (ws == null) {
                throw new NotFoundPersistenceException(this, new Path("ws")); //$NON-NLS-1$
            }
            // Check if file system root already exists and create it if necessary
            IResource phoenix = Resource.fetchResource(session, new Path("/ws/phoenix"), new PropertyNamesList()); //$NON-NLS-1$
            // On a first run the collection is created and flagged as workspace-enabled before the
            // workspace is created inside it.
            if (phoenix == null) {
                phoenix = ws.createCollection("phoenix"); //$NON-NLS-1$
                phoenix.setProperty(PropertyName.XCM_workspace_enabled, "true"); //$NON-NLS-1$

                phoenix.createWorkspace("contextstore"); //$NON-NLS-1$
            } else {
                // fetch tied config in case of existing phoenix folder
                IResource config = Resource.fetchResource(session, new Path("/ws/phoenix/contextstore"), new PropertyNamesList()); //$NON-NLS-1$
                // If phoenix exists but contextstore is missing, the flag is set again and the
                // workspace created. If both exist, nothing is changed, so repeated calls are
                // harmless.
                if (config == null) {
                    phoenix.setProperty(PropertyName.XCM_workspace_enabled, "true"); //$NON-NLS-1$
                    phoenix.createWorkspace("contextstore"); //$NON-NLS-1$
                }
            }
        } catch (IOException e) {
            throw new NotAvailablePersistenceException(this, e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public Path getRoot() {
        return root;
    }

    /**
     * Returns the absolute path for the given relative one.
     * 
     * @param path
     *            The path to be converted.
     * @return the absolute path of the given relative one.
     */
    private Path getAbsolutePath(final Path path) {
        // Appends the caller's relative path to root. Every public path operation resolves its
        // argument through here before fetching.
        return getRoot().append(path);
    }

    /**
     * {@inheritDoc}
     */
    public boolean exists(final Path path) throws UnauthorizedPersistenceException, NotAvailablePersistenceException {
        PropertyNamesList pnl = new PropertyNamesList();
        // Only the display name is requested to keep the fetch small. Existence is decided by
        // whether the fetch returns null, not by the property value.
        pnl.add(PropertyName.DAV_displayname);
        try {
            IResource resource = Resource.fetchResource(session, getAbsolutePath(path), pnl);
            if (resource == null) {
                return false;
            }
            return true;
        } catch (IOException e) {
            throw new NotAvailablePersistenceException(this, path, e);
        } catch (UnexpectedResponseStatusException e) {
            // Throws for 401 and 503. For any other status it returns normally and the original
            // exception is rethrown on the next line.
            handleUnexpectedResponceStatusException(e, path);
            throw e;
        }
    }

    /**
     * {@inheritDoc}
     */
    public long lastModified(final Path path) {
        PropertyNamesList pnl = new PropertyNamesList();
        pnl.add(PropertyName.DAV_getlastmodified);
        try {
            IResource resource = Resource.fetchResource(session, getAbsolutePath(path), pnl);

            if (resource == null) {
                throw new NotFoundPersistenceException(this, path);
            }
            // A missing resource has already raised NotFoundPersistenceException. The property
            // text is parsed with the HTTP date formatter and returned as milliseconds since the
            // epoch via Date.getTime().
            String lastModifiedString = resource.getProperty(PropertyName.DAV_getlastmodified).getValueAsString();
            DateFormat df = DateUtil.createHttpDateFormatter();
            try {
                Date lastModified = df.parse(lastModifiedString);
                return lastModified.getTime();
            } catch (ParseException e) {
                // An unparsable date raises a meta-data exception that names the property.
                throw new MetaDataPersistenceException(this, path, PropertyName.DAV_getlastmodified.toString(), e);
            }
        } catch (IOException e) {
            throw new NotAvailablePersistenceException(this, path, e);
        } catch (UnexpectedResponseStatusException e) {
            handleUnexpectedResponceStatusException(e, path);
            throw e;
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean isFile(final Path path) throws NotFoundPersistenceException, UnauthorizedPersistenceException, NotAvailablePersistenceException {
        PropertyNamesList pnl = new PropertyNamesList();
        pnl.add(PropertyName.DAV_resourcetype);
        try {
            IResource resource = Resource.fetchResource(session, getAbsolutePath(path), pnl);
            if (resource == null) {
                throw new NotFoundPersistenceException(this, path);
            }
            // A resource counts as a file exactly when its resource type value is the empty
            // string. Collections carry a non-empty type, so they yield false.
            return resource.getProperty(PropertyName.DAV_resourcetype).getValueAsString().equals(""); //$NON-NLS-1$
        } catch (IOException e) {
            throw new NotAvailablePersistenceException(this, path, e);
        } catch (UnexpectedResponseStatusException e) {
            handleUnexpectedResponceStatusException(e, path);
            throw e;
        }
    }

    /**
     * {@inheritDoc}
     */
    public InputStream getFileContent(final Path path) throws NotFoundPersistenceException, UnauthorizedPersistenceException,
            NotAvailablePersistenceException, NotAFilePersistenceException {
        try {
            IResource file = Resource.fetchResource(session, getAbsolutePath(path), new PropertyNamesList());
            if (file == null) {

                throw new NotFoundPersistenceException(this, path);
            }
            // Collections have no content to stream, so they are rejected.
            if (file.isCollection()) {

                throw new NotAFilePersistenceException(this, path);
            }
            // The content stream is handed to the caller as returned by the resource.
            return file.getContent();
        } catch (IOException e) {

            throw new NotAvailablePersistenceException(this, path, e);
        } catch (UnexpectedResponseStatusException e) {
            handleUnexpectedResponceStatusException(e, path);

            throw e;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setFileContent(final Path path, final InputStream content, final long contentLength, final String contentType)
            throws NotFoundPersistenceException, UnauthorizedPersistenceException, NotAvailablePersistenceException, NotAFilePersistenceException,
            WritingPersistenceException {

        // isFile throws NotFoundPersistenceException for a missing path, so this method never
        // creates files. An existing folder fails here with NotAFilePersistenceException.
        if (!isFile(path)) {
            throw new NotAFilePersistenceException(this, path);
        }

        // The template checks the resource out in place, writes, and checks in. A check-in
        // conflict is reported as a writing failure.
        PutTemplate putTemplate = PutTemplate.createWithCheckoutInPlace(session);
        try {
            putTemplate.putFile(getAbsolutePath(path), content, contentLength, contentType);
        } catch (IOException e) {
            throw new NotAvailablePersistenceException(this, path, e);
        } catch (CheckinConflictsException e) {
            throw new WritingPersistenceException(this, path, e);
        }
    }

    /**
     * Checks some common preconditions and throws according exceptions if not fulfilled.
     * 
     * @param parentPath
     *            see {@link DtrFileSystemStorage#createFile(Path, String, InputStream, long, String)}
     * @param name
     *            see {@link DtrFileSystemStorage#createFile(Path, String, InputStream, long, String)}
     * @throws NotFoundPersistenceException
     *             see {@link DtrFileSystemStorage#createFile(Path, String, InputStream, long, String)}
     * @throws ResourceExistsAlreadyPersistenceException
     *             see {@link DtrFileSystemStorage#createFile(Path, String, InputStream, long, String)}
     * @throws NotAFolderPersistenceException
     *             see {@link DtrFileSystemStorage#createFile(Path, String, InputStream, long, String)}
     * @throws UnauthorizedPersistenceException
     *             see {@link DtrFileSystemStorage#createFile(Path, String, InputStream, long, String)}
     * @throws NotAvailablePersistenceException
     *             see {@link DtrFileSystemStorage#createFile(Path, String, InputStream, long, String)}
     */
    private void checkPreconditionsForCreation(final Path parentPath, final String name) throws NotFoundPersistenceException,
            ResourceExistsAlreadyPersistenceException, NotAFolderPersistenceException, UnauthorizedPersistenceException,
            NotAvailablePersistenceException {
        // isFile also serves as the existence check for the parent: a missing parent raises
        // NotFoundPersistenceException, and a parent that is a file raises
        // NotAFolderPersistenceException.
        if (isFile(parentPath)) {
            throw new NotAFolderPersistenceException(this, parentPath);
        }
        Path path = parentPath.append(name);
        // Any existing resource at the target name, file or folder, blocks creation.
        if (exists(path)) {
            throw new ResourceExistsAlreadyPersistenceException(this, path);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void createFile(final Path parentPath, final String name, final InputStream content, final long contentLength, final String contentType)
            throws NotFoundPersistenceException, UnauthorizedPersistenceException, NotAvailablePersistenceException, NotAFolderPersistenceException,
            WritingPersistenceException, ResourceExistsAlreadyPersistenceException {

        // Runs the parent and target checks before any write is attempted.
        checkPreconditionsForCreation(parentPath, name);

        Path path = parentPath.append(name);

        PutTemplate putTemplate = PutTemplate.createWithCheckoutInPlace(session);
        try {
            putTemplate.putFile(getAbsolutePath(path), content, contentLength, contentType);
        } catch (IOException e) {
            throw new NotAvailablePersistenceException(this, path, e);
        } catch (UnexpectedResponseStatusException e) {
            handleUnexpectedResponceStatusException(e, path);
            // After 401 and 503 are handled, a 405 from the put is reported as a writing failure;
            // all other statuses are rethrown.
            if (e.getResponseStatus().equals(ResponseStatus.getByStatusCode("405"))) { //$NON-NLS-1$
                throw new WritingPersistenceException(this, path, e);
            } else {
                throw e;
            }
        } catch (CheckinConflictsException e) {
            throw new WritingPersistenceException(this, path, e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void createEmptyFile(final Path path) {
        // Unlike createFile, no parent or existence checks run here. The path is resolved against
        // root and written with an empty body.
        PutTemplate putTemplate = PutTemplate.createWithCheckoutInPlace(session);
        try {
            putTemplate.putEmptyFile(getAbsolutePath(path));
        } catch (IOException e) {
            throw new NotAvailablePersistenceException(this, path, e);
        } catch (CheckinConflictsException e) {
            throw new WritingPersistenceException(this, path, e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public Path[] getFolderContent(final Path path) throws NotFoundPersistenceException, UnauthorizedPersistenceException, NotAvailablePersistenceException,
            NotAFolderPersistenceException {
        try {
            IResource folder = Resource.fetchResource(session, getAbsolutePath(path), new PropertyNamesList());
            // The folder is fetched with an empty property list; null means the path does not
            // exist.
            if (folder == null) {
                throw new NotFoundPersistenceException(this, path);
            }

            IResource[] members = folder.listMembers(new PropertyNamesList());
            List memberPaths = new ArrayList();
            for (int i = 0; i < members.length; i++) {
                // Member paths are collected as the resource reports them and are not converted
                // back to paths relative to root.
                memberPaths.add(members[i].getPath());
            }
            // The typed array argument lets the cast succeed. An empty folder yields an empty
            // array.
            return (Path[]) memberPaths.toArray(new Path[0]);
        } catch (IOException e) {
            throw new NotAvailablePersistenceException(this, path, e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void createFolder(final Path parentPath, final String name, final boolean ignoreExisting) throws NotFoundPersistenceException,
            UnauthorizedPersistenceException, NotAvailablePersistenceException, WritingPersistenceException, NotAFolderPersistenceException,
            ResourceExistsAlreadyPersistenceException {
        // path starts as the parent, so failures before the name is appended report the parent
        // path in the exception.
        Path path = parentPath;
        try {
            // With ignoreExisting the checks are done inline rather than through
            // checkPreconditionsForCreation, so an existing folder of that name can be accepted.
            if (ignoreExisting) {
                IResource parentCollection = Resource.fetchResource(session, getAbsolutePath(parentPath), new PropertyNamesList());
                if (parentCollection == null) {
                    throw new NotFoundPersistenceException(this, parentPath);
                }
                if (!parentCollection.isCollection()) {
                    throw new NotAFolderPersistenceException(this, parentPath);
                }
                path = path.append(name);
                if (!exists(path)) {
                    // versioned (VCR) parents use mkdir, otherwise createCollection
                    if (parentCollection.getProperty(PropertyName.XCM_resource_type).getValueAsString().equals("VCR")) { //$NON-NLS-1$
                        MkDirTemplate mkdirTemplate = MkDirTemplate.createWithCheckoutInPlace(session);
                        mkdirTemplate.mkdir(getAbsolutePath(path), true);
                    } else {
                        parentCollection.createCollection(name);
                    }
                } else {
                    // An existing file with the requested name is still an error; an existing
                    // folder leaves nothing to do.
                    if (isFile(path)) {
                        throw new ResourceExistsAlreadyPersistenceException(this, path);
                    }
                    // existing folder is ignored
                }
            } else {
                // Raises NotFound, NotAFolder or ResourceExistsAlready as appropriate. The parent
                // is then fetched again because the checks do not return it.
                checkPreconditionsForCreation(parentPath, name);

                IResource parentCollection = Resource.fetchResource(session, getAbsolutePath(parentPath), new PropertyNamesList());
                if (parentCollection == null) {
                    throw new NotFoundPersistenceException(this, parentPath);
                }
                path = path.append(name);
                // versioned (VCR) parents use mkdir, otherwise createCollection
                if (parentCollection.getProperty(PropertyName.XCM_resource_type).getValueAsString().equals("VCR")) { //$NON-NLS-1$
                    MkDirTemplate mkdirTemplate = MkDirTemplate.createWithCheckoutInPlace(session);
                    mkdirTemplate.mkdir(getAbsolutePath(path), true);
                } else {

                    parentCollection.createCollection(name);
                }
            }
        } catch (IOException e) {
            throw new NotAvailablePersistenceException(this, path, e);
        } catch (UnexpectedResponseStatusException e) {
            handleUnexpectedResponceStatusException(e, path);
            // A 403 while creating is reported as a writing failure; other statuses that remain
            // after 401 and 503 are rethrown.
            if (e.getResponseStatus().equals(ResponseStatus.getByStatusCode("403"))) { //$NON-NLS-1$
                throw new WritingPersistenceException(this, path, e);
            } else {
                throw e;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void delete(final Path path) throws NotFoundPersistenceException, UnauthorizedPersistenceException, NotAvailablePersistenceException,
            DeletingPersistenceException {
        // Deletes through an explicit activity: create the activity, check out the parent into it,
        // delete the member under the working resource, then check in the activity.
        try {
            IResource resource = Resource.fetchResource(session, getAbsolutePath(path), new PropertyNamesList());
            if (resource == null) {
                throw new NotFoundPersistenceException(this, path);
            }
            // The counter-based suffix keeps activity names distinct even when two deletes happen
            // at the same time.
            String activityName = "act_cip_delete_" + getUniqueName(); //$NON-NLS-1$
            // The activity's full path comes from ActivityValue. Its parent is the collection in
            // which the activity is created.
            Path activityPath = new Path(new ActivityValue(activityName).getFullPath());
            IResource actCollection = Resource.fetchResource(session, activityPath.getParent(), new PropertyNamesList());
            IResource activity = actCollection.createActivity(activityName);
            IResource parentRes = Resource.fetchResource(session, getAbsolutePath(path).getParent(), new PropertyNamesList());
            // Removing a member changes the parent collection, so the parent is what gets checked
            // out into the activity.
            IResource workingResource = parentRes.checkout(activity);
            String name = path.getName();
            // The member is addressed under the working resource's path by joining that path, "/"
            // and the last segment of the target path.
            Path workingResourcePath = new Path(workingResource.getPath().toString() + "/" + name); //$NON-NLS-1$
            resource = Resource.fetchResource(session, workingResourcePath, new PropertyNamesList());
            resource.delete();
            // The check-in commits the deletion. If an earlier step throws, this line is not
            // reached.
            activity.checkin();
        } catch (IOException e) {
            throw new NotAvailablePersistenceException(this, path, e);
        } catch (UnexpectedResponseStatusException e) {
            handleUnexpectedResponceStatusException(e, path);
            // A 403 is reported as a deleting failure; other statuses that remain after 401 and
            // 503 are rethrown.
            if (e.getResponseStatus().equals(ResponseStatus.getByStatusCode("403"))) { //$NON-NLS-1$
                throw new DeletingPersistenceException(this, path, e);
            } else {
                throw e;
            }
        }
    }

    /**
     * Handles the given e as far as possible. Throws an exception if given e could not be really handled.
     * 
     * @param e
     *            The exception to be handled.
     * @param path
     *            The resource path.
     * @throws UnauthorizedPersistenceException
     *             (e contains a response status with status code 401.)
     * @throws NotAvailablePersistenceException
     *             (e contains a response status with status code 503.)
     */
    private void handleUnexpectedResponceStatusException(final UnexpectedResponseStatusException e, final Path path) throws UnauthorizedPersistenceException,
            NotAvailablePersistenceException {
        // Statuses are compared against the ResponseStatus instances for "401" and "503". Every
        // other status returns normally, so each caller must decide itself whether to map or
        // rethrow.
        if (e.getResponseStatus().equals(ResponseStatus.getByStatusCode("401"))) { //$NON-NLS-1$
            throw new UnauthorizedPersistenceException(this, path, e);
        } else if (e.getResponseStatus().equals(ResponseStatus.getByStatusCode("503"))) { //$NON-NLS-1$
            throw new NotAvailablePersistenceException(this, path, e);
        }
    }

    /**
     * Static counter shared by all instances; it increments once per getUniqueName call.
     */
    private static int count = 0;

    /**
     * Returns a unique name to be used for activity.
     * 
     * @return a unique name.
     */
    private String getUniqueName() {
        // Produces the current time in brackets followed by the counter in brackets, e.g. a
        // counter of 0 then 1 for two calls in the same second, so the names still differ.
        return "[" + new Date().toString() + "]_[" + (count++) + "]"; //$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        Connection conn = session.getConnection();

        // Shows the storage ID, then host, port and root joined into an http address with "/dtr"
        // before the root path.
        return "DTR(<" + getID() + ">:" + "<http://" + conn.getHost() + ":" + conn.getPort() + "/dtr" + root.toString() + ">)";
    }

    /**
     * {@inheritDoc}
     */
    public boolean equals(final Object object) {
        // instanceof is already false for null. Subclass instances can compare equal.
        if (object == null || !(object instanceof DtrFileSystemStorage)) {
            return false;
        }
        DtrFileSystemStorage dtrFSS = (DtrFileSystemStorage) object;
        // Two storages are equal only when both root and session are equal.
        return dtrFSS.getRoot().equals(getRoot()) && dtrFSS.getSession().equals(getSession());
    }

    /**
     * {@inheritDoc}
     */
    public int hashCode() {
        // Sums the same two values that equals compares, so equal storages get equal hash codes.
        return getRoot().hashCode() + session.hashCode();
    }
}
