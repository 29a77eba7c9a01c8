/*
 * Supplies the convenience overloads of a file system storage by routing each one to a small set
 * of primitives that a subclass must provide: the stream-based setFileContent and createFile, the
 * three-argument createFolder, the unfiltered getFolderContent and isFile. Byte-array content is
 * wrapped in a ByteArrayInputStream whose declared length is the array length. Whole paths are
 * split into parent path and last name before delegation. The storage ID given at construction is
 * the only state and also serves as the default string form.
 */
package com.sap.dtr.console.persistence;

import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.persistence.exceptions.NotAFilePersistenceException;
import com.sap.dtr.console.persistence.exceptions.NotAFolderPersistenceException;
import com.sap.dtr.console.persistence.exceptions.NotAvailablePersistenceException;
import com.sap.dtr.console.persistence.exceptions.NotFoundPersistenceException;
import com.sap.dtr.console.persistence.exceptions.ResourceExistsAlreadyPersistenceException;
import com.sap.dtr.console.persistence.exceptions.UnauthorizedPersistenceException;
import com.sap.dtr.console.persistence.exceptions.WritingPersistenceException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

/**
 * Adds basic implementations of more specialized interface methods for file system storages.
 */
public abstract class AbstractFileSystemStorage implements IFileSystemStorage {
    /**
     * Fixed at construction and returned unchanged by getID and, unless a subclass overrides it,
     * by toString.
     */
    private final String id;

    /**
     * Constructor.
     * 
     * @param id
     *            the ID for this file system storage.
     */
    public AbstractFileSystemStorage(final String id) {
        this.id = id;
    }

    /**
     * {@inheritDoc}
     */
    public String getID() {
        return id;
    }

    /**
     * Returns the identifier.
     * 
     * @return the identifier.
     * 
     * {@inheritDoc}
     */
    public String toString() {
        return getID();
    }

    /**
     * {@inheritDoc}
     */
    public boolean isDirectory(final Path path) {
        // Anything that is not a file counts as a directory, so this shares whatever isFile does
        // for a missing path instead of making its own check.
        return !isFile(path);
    }

    /**
     * {@inheritDoc}
     */
    public void setFileContent(final Path path, final InputStream content, final long contentLength) throws NotFoundPersistenceException,
            UnauthorizedPersistenceException, NotAvailablePersistenceException, NotAFilePersistenceException, WritingPersistenceException {

        // A null content type is passed on, leaving the choice of type to the four-argument
        // implementation.
        setFileContent(path, content, contentLength, null);
    }

    /**
     * {@inheritDoc}
     */
    public void setFileContent(final Path path, final byte[] content) throws NotFoundPersistenceException, UnauthorizedPersistenceException,
            NotAvailablePersistenceException, NotAFilePersistenceException, WritingPersistenceException {

        setFileContent(path, content, null);
    }

    /**
     * {@inheritDoc}
     */
    public void setFileContent(final Path path, final byte[] content, final String contentType) throws NotFoundPersistenceException,
            UnauthorizedPersistenceException, NotAvailablePersistenceException, NotAFilePersistenceException, WritingPersistenceException {

        // The stream length is taken from the array, so a null array fails here with a
        // NullPointerException before any storage call.
        setFileContent(path, new ByteArrayInputStream(content), content.length, contentType);
    }

    /**
     * {@inheritDoc}
     */
    public void createFile(final Path parentPath, final String name, final byte[] content, final String contentType)
            throws NotFoundPersistenceException, UnauthorizedPersistenceException, NotAvailablePersistenceException, NotAFolderPersistenceException,
            WritingPersistenceException, ResourceExistsAlreadyPersistenceException {

        // Same wrapping as setFileContent: a 12-byte array becomes a stream with declared length
        // 12, handed to the stream-based primitive.
        createFile(parentPath, name, new ByteArrayInputStream(content), content.length, contentType);
    }

    /**
     * {@inheritDoc}
     */
    public void createFile(final Path path, final byte[] content, final String contentType) throws NotFoundPersistenceException,
            UnauthorizedPersistenceException, NotAvailablePersistenceException, NotAFolderPersistenceException, WritingPersistenceException,
            ResourceExistsAlreadyPersistenceException {

        // The path is split into its parent and its last name so that the parent/name overload
        // above does the work.
        createFile(path.getParent(), path.getName(), content, contentType);
    }

    /**
     * {@inheritDoc}
     */
    public void createFolder(final Path parentPath, final String name) throws NotFoundPersistenceException, UnauthorizedPersistenceException,
            NotAvailablePersistenceException, WritingPersistenceException, NotAFolderPersistenceException, ResourceExistsAlreadyPersistenceException {

        // Plain creation must not tolerate an existing resource, so ignoreExisting is passed as
        // false.
        createFolder(parentPath, name, false);
    }

    /**
     * {@inheritDoc}
     */
    public void createFolder(final Path path) throws NotFoundPersistenceException, UnauthorizedPersistenceException, NotAvailablePersistenceException,
            WritingPersistenceException, NotAFolderPersistenceException, ResourceExistsAlreadyPersistenceException {

        createFolder(path.getParent(), path.getName());
    }

    /**
     * {@inheritDoc}
     */
    public void createFolder(final Path path, final boolean ignoreExisting) throws NotFoundPersistenceException, UnauthorizedPersistenceException,
            NotAvailablePersistenceException, WritingPersistenceException, NotAFolderPersistenceException, ResourceExistsAlreadyPersistenceException {

        // Same parent/name split as createFolder(Path), but the caller's flag is passed through
        // instead of false.
        createFolder(path.getParent(), path.getName(), ignoreExisting);
    }

    /**
     * {@inheritDoc}
     */
    public Path[] getFolderContent(final Path path, final String fileNameExtension) throws NotFoundPersistenceException, UnauthorizedPersistenceException,
            NotAvailablePersistenceException, NotAFolderPersistenceException {

        // Filters the full listing by a plain, case-sensitive suffix test on each member name:
        // extension ".xml" keeps "a.xml" but not "a.XML", and an empty extension keeps every
        // member.
        Path[] allMembers = getFolderContent(path);
        List result = new LinkedList();
        for (int i = 0; i < allMembers.length; i++) {
            if (allMembers[i].getName().endsWith(fileNameExtension)) {
                result.add(allMembers[i]);
            }
        }
        // The order of the underlying listing is kept, and an empty listing yields an empty array.
        return (Path[]) result.toArray(new Path[result.size()]);
    }

}
