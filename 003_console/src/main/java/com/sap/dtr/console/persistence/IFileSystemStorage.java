/*
 * Declares the operations of a storage that holds a tree of files and folders addressed by Path
 * values. The local implementation in this document resolves each Path against getRoot, so callers
 * pass paths relative to that root. Callers usually check availability or existence first, then
 * read or write content, create files and folders under an existing parent, or delete. The throws
 * clauses document the expected failures, but the exception types are unchecked: the local storage
 * throws some of them from methods whose clauses do not list them.
 */
package com.sap.dtr.console.persistence;

import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.persistence.exceptions.DeletingPersistenceException;
import com.sap.dtr.console.persistence.exceptions.NotAFilePersistenceException;
import com.sap.dtr.console.persistence.exceptions.NotAFolderPersistenceException;
import com.sap.dtr.console.persistence.exceptions.NotAvailablePersistenceException;
import com.sap.dtr.console.persistence.exceptions.NotFoundPersistenceException;
import com.sap.dtr.console.persistence.exceptions.ResourceExistsAlreadyPersistenceException;
import com.sap.dtr.console.persistence.exceptions.UnauthorizedPersistenceException;
import com.sap.dtr.console.persistence.exceptions.WritingPersistenceException;

import java.io.InputStream;

public interface IFileSystemStorage {

	String getID();
	
	Path getRoot();
	
	/**
	 * In the local storage this creates the root folder together with any missing parent folders,
	 * and does nothing if the root already exists.
	 */
	void create() throws UnauthorizedPersistenceException, NotAvailablePersistenceException, WritingPersistenceException;
	
	/**
	 * The local storage only checks that the root path exists; it does not check that the root is
	 * a folder.
	 */
	boolean isAvailable();
	
	boolean exists(Path path) throws UnauthorizedPersistenceException, NotAvailablePersistenceException;
	
	/**
	 * Returns the timestamp the filesystem storage last modified the resource.
	 */
	long lastModified(Path path);

	/**
	 * A missing path raises NotFoundPersistenceException rather than returning false, so callers
	 * that use this as a test also get the not-found failure.
	 */
	boolean isFile(Path path) throws NotFoundPersistenceException, UnauthorizedPersistenceException, NotAvailablePersistenceException;
	
	boolean isDirectory(Path path) throws NotFoundPersistenceException, UnauthorizedPersistenceException, NotAvailablePersistenceException;
	
	/**
	 * The local storage returns an open stream, and the caller must close it.
	 */
	InputStream getFileContent(Path path) throws NotFoundPersistenceException, UnauthorizedPersistenceException,
			NotAvailablePersistenceException, NotAFilePersistenceException;
	
	void setFileContent(Path path, InputStream content, long contentLength) throws NotFoundPersistenceException, UnauthorizedPersistenceException,
			NotAvailablePersistenceException, NotAFilePersistenceException, WritingPersistenceException;
	
	/**
	 * The local storage copies the stream until it ends and then closes it; the target must
	 * already exist as a file.
	 */
	void setFileContent(Path path, InputStream content, long contentLength, String contentType) throws NotFoundPersistenceException, UnauthorizedPersistenceException,
			NotAvailablePersistenceException, NotAFilePersistenceException, WritingPersistenceException;
	
	void setFileContent(Path path, byte[] content) throws NotFoundPersistenceException, UnauthorizedPersistenceException,
			NotAvailablePersistenceException, NotAFilePersistenceException, WritingPersistenceException;
	
	void setFileContent(Path path, byte[] content, String contentType) throws NotFoundPersistenceException, UnauthorizedPersistenceException,
			NotAvailablePersistenceException, NotAFilePersistenceException, WritingPersistenceException;
	
	/**
	 * The parent must be an existing folder and parentPath plus name must not exist yet; otherwise
	 * NotFound, NotAFolder or ResourceExistsAlready is raised.
	 */
	public void createFile(Path parentPath, String name, InputStream content, long contentLength, String contentType) throws NotFoundPersistenceException, UnauthorizedPersistenceException,
			NotAvailablePersistenceException, NotAFolderPersistenceException, WritingPersistenceException, ResourceExistsAlreadyPersistenceException;

	public void createFile(Path parentPath, String name, byte[] content, String contentType) throws NotFoundPersistenceException, UnauthorizedPersistenceException,
			NotAvailablePersistenceException, NotAFolderPersistenceException, WritingPersistenceException, ResourceExistsAlreadyPersistenceException;

	/**
	 * No throws clause, but the local storage can still raise WritingPersistenceException. An
	 * existing file is left unchanged.
	 */
	public void createEmptyFile(Path filePath);

	/**
	 * The argument order differs from the overload above: content comes before name here.
	 */
	void createFile(Path parentPath, byte[] content, String name) throws NotFoundPersistenceException, UnauthorizedPersistenceException,
			NotAvailablePersistenceException, NotAFolderPersistenceException, WritingPersistenceException, ResourceExistsAlreadyPersistenceException;
	
	/**
	 * Each returned Path is the given folder path with a member name appended, so results can be
	 * passed straight back into this interface.
	 */
	Path[] getFolderContent(Path path) throws NotFoundPersistenceException, UnauthorizedPersistenceException,
			NotAvailablePersistenceException, NotAFolderPersistenceException;
	
	/**
	 * Returns the members of the folder that match the given filter.
	 */
	Path[] getFolderContent(Path path, String filter) throws NotFoundPersistenceException, UnauthorizedPersistenceException,
		NotAvailablePersistenceException, NotAFolderPersistenceException;	

	void createFolder(Path parentPath, String name) throws NotFoundPersistenceException, UnauthorizedPersistenceException,
			NotAvailablePersistenceException, WritingPersistenceException, NotAFolderPersistenceException, ResourceExistsAlreadyPersistenceException;

	/**
	 * When ignoreExisting is true, an existing folder of that name is accepted; an existing file
	 * of that name still raises ResourceExistsAlreadyPersistenceException.
	 */
	void createFolder(Path parentPath, String name, boolean ignoreExisting) throws NotFoundPersistenceException, UnauthorizedPersistenceException,
			NotAvailablePersistenceException, WritingPersistenceException, NotAFolderPersistenceException, ResourceExistsAlreadyPersistenceException;
	
	void createFolder(Path path) throws NotFoundPersistenceException, UnauthorizedPersistenceException,
			NotAvailablePersistenceException, WritingPersistenceException, NotAFolderPersistenceException, ResourceExistsAlreadyPersistenceException;

	void createFolder(Path path,boolean heriarchy) throws NotFoundPersistenceException, UnauthorizedPersistenceException,
			NotAvailablePersistenceException, WritingPersistenceException, NotAFolderPersistenceException, ResourceExistsAlreadyPersistenceException;

	void delete(Path path) throws NotFoundPersistenceException, UnauthorizedPersistenceException,
			NotAvailablePersistenceException, DeletingPersistenceException;
}
