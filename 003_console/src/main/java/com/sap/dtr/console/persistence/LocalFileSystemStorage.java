/*
 * Stores files and folders on the local disk by appending every Path to a fixed absolute root and
 * working on the result through java.io.File. Most operations first check that the path exists or
 * is a file, which turns a missing resource into NotFoundPersistenceException before any disk
 * change. The create operations check the parent and the target name before anything is written,
 * and content goes through one shared copy loop. Two storages are equal when their roots are
 * equal, whatever their IDs.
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class LocalFileSystemStorage extends AbstractFileSystemStorage implements IFileSystemStorage {

	/**
	 * Absolute form of the root folder, fixed at construction; it is the base of every resolved
	 * path and the basis of equals and hashCode.
	 */
	private final Path root;

	
	public LocalFileSystemStorage(String id, File root) throws NotAvailablePersistenceException {
		super(id);
		// A relative root is resolved against the working directory at this point, so a root of
		// "data" under working directory /work becomes /work/data.
		this.root = new Path(root.getAbsolutePath());
	}

	
	public Path getRoot() {
		return this.root;
	}

	/**
	 * Creates the local folder.
	 */
	public void create() throws WritingPersistenceException {
		File file = new File(getRoot().toString());
		if (!file.exists()) {
			boolean success = file.mkdirs();
			if (!success) {
				// The failure is reported against Path "." because the root itself could not be
				// created.
				throw new WritingPersistenceException(this, new Path("."));
			}
		}
	}
	
	public boolean isAvailable() {
		File file = new File(getRoot().toString());
		return file.exists();
	}
	
	/**
	 * Joins the root and the relative path with Path.append and turns the result into a string
	 * that File accepts.
	 */
	private String getAbsolutePath(Path path) {
		return this.root.append(path).toString();
	}
	
	public boolean exists(Path path) {
		File file = new File(getAbsolutePath(path));
		return file.exists();
	}

	public long lastModified(Path path) {
		if (!exists(path)) {
			// NotFoundPersistenceException is unchecked, so it can be thrown here although this
			// signature declares nothing.
			throw new NotFoundPersistenceException(this, path);
		}
		
		File file = new File(getAbsolutePath(path));
		return file.lastModified();
	}

	public boolean isFile(Path path) throws NotFoundPersistenceException {
		if (!exists(path)) {
			throw new NotFoundPersistenceException(this, path);
		}
		File file = new File(getAbsolutePath(path).toString());
		return file.isFile();
	}
	
	public InputStream getFileContent(Path path) throws NotFoundPersistenceException, NotAFilePersistenceException {
		if (!isFile(path)) {
			throw new NotAFilePersistenceException(this, path);
		}
		File file = new File(getAbsolutePath(path));
		try {
			// The file can still fail to open after the check above, for example if it is removed
			// in between, so FileNotFoundException is mapped to not-found.
			InputStream in = new FileInputStream(file);
			return in;
		} catch (FileNotFoundException e) {
			throw new NotFoundPersistenceException(this, path, e);
		}
	}
	
	public void setFileContent(Path path, InputStream content, long contentLength, String contentType) throws NotFoundPersistenceException, NotAFilePersistenceException, WritingPersistenceException {
		if (!isFile(path)) {
			throw new NotAFilePersistenceException(this, path);
		}
		File file = new File(getAbsolutePath(path));
		// The file is opened for writing from the start, so its old content is replaced.
		writeFile(path, file, content);
	}

	public void createFile(Path parentPath, String name, InputStream content, long contentLength, String contentType) throws NotFoundPersistenceException,
			NotAFolderPersistenceException, WritingPersistenceException, ResourceExistsAlreadyPersistenceException {

		// Runs before anything touches the disk, so a missing parent, a parent that is a file, or
		// an existing name leaves the disk unchanged.
		checkPreconditionsForCreation(parentPath, name);
				
		Path path = parentPath.append(name);
		
		File file = new File(getAbsolutePath(path));
		try {
			// Creates the empty file first; writeFile then fills it.
			file.createNewFile();
		} catch (IOException e) {
			throw new WritingPersistenceException(this, path, e);
		}
		
		writeFile(path, file, content);
	}

	/**
	 * Skips the precondition checks; when the file already exists, createNewFile does nothing and
	 * the file is kept.
	 */
	public void createEmptyFile(Path filePath) {
		File file = new File(getAbsolutePath(filePath));
		try {
			file.createNewFile();
		} catch (IOException e) {
			throw new WritingPersistenceException(this, filePath, e);
		}
	}

	/**
	 * Copies content into the file in 256-byte chunks until read returns -1, then closes both
	 * streams. An output file that cannot be opened is reported as not-found, and any other I/O
	 * error as a write failure.
	 */
	private void writeFile(Path path, File file, InputStream content) throws NotFoundPersistenceException, WritingPersistenceException {
		try {
			FileOutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[256];
			int num = 0;
			while ((num = content.read(buffer, 0, buffer.length)) != -1) {
				out.write(buffer, 0, num);
			}
			content.close();
			out.close();
		} catch (FileNotFoundException e) {
			throw new NotFoundPersistenceException(this, path, e);
		} catch(IOException e) {
			throw new WritingPersistenceException(this, path, e);
		}
	}

	/**
	 * isFile on a missing parent raises NotFoundPersistenceException, so one call checks both that
	 * the parent exists and that it is not a file.
	 */
	private void checkPreconditionsForCreation(Path parentPath, String name) throws NotFoundPersistenceException,
			ResourceExistsAlreadyPersistenceException, NotAFolderPersistenceException {
		if (isFile(parentPath)) {
			throw new NotAFolderPersistenceException(this, parentPath);
		}
		Path path = parentPath.append(name);
		if (exists(path)) {
			throw new ResourceExistsAlreadyPersistenceException(this, path);
		}
	}

	public Path[] getFolderContent(Path path) throws NotFoundPersistenceException, UnauthorizedPersistenceException,
			NotAvailablePersistenceException, NotAFolderPersistenceException {
		if (isFile(path)) {
			throw new NotAFolderPersistenceException(this, path);
		}
		File file = new File(getAbsolutePath(path));
		// Member names come back in the order File.list gives them, which is not sorted.
		String[] members = file.list();
		List paths = new ArrayList();
		for (int i=0;i<members.length;i++) {
			paths.add(path.append(members[i]));
		}
		return (Path[]) paths.toArray(new Path[0]);
	}

	
	public void createFolder(Path parentPath, String name, boolean ignoreExisting) throws NotFoundPersistenceException,
			 NotAFolderPersistenceException,
			 ResourceExistsAlreadyPersistenceException {
		// For parent /a and name b: when b is already a folder this returns quietly, when b is a
		// file it raises ResourceExistsAlready, and otherwise it creates b.
		if (ignoreExisting) {
			if (isFile(parentPath)) {
				throw new NotAFolderPersistenceException(this, parentPath);
			}
			Path path = parentPath.append(name);
			if (!exists(path)) {
				mkdir(path);
			} else if (isFile(path)) {
				throw new ResourceExistsAlreadyPersistenceException(this, path);
			}
			
		} else {
			// Without ignoreExisting, any existing entry named b, whether file or folder, raises
			// ResourceExistsAlready.
			checkPreconditionsForCreation(parentPath, name);
			Path path = parentPath.append(name);
			mkdir(path);
		}
	}
	
	private void mkdir (Path path) {
            File file = new File(getAbsolutePath(path));
            // mkdir creates only the last level; the parent has already been checked to exist by
            // the isFile call before this.
            if (!file.mkdir()) {
                throw new WritingPersistenceException(this, path);
            }
	}

	public void delete(Path path) throws NotFoundPersistenceException, DeletingPersistenceException {
		if (!exists(path)) {
			throw new NotFoundPersistenceException(this, path);
		}
		File file = new File(getAbsolutePath(path));
		// File.delete fails on a folder that still has members, so deleting a non-empty folder
		// raises DeletingPersistenceException.
		if (!file.delete()) {
			throw new DeletingPersistenceException(this, path);
		}
	}
	
	public String toString() {
		return "Local(<"+getID()+">:<"+this.root.toString()+">)";
	}

	public boolean equals(Object object) {
		// Only the roots are compared, and the ID is ignored; hashCode uses the same root, which
		// keeps the two methods consistent.
		if (object != null && object instanceof LocalFileSystemStorage) {
			LocalFileSystemStorage localFSS = (LocalFileSystemStorage) object;
			return localFSS.getRoot().equals(getRoot());
		}
		return false;
	}
	
	public int hashCode() {
		return getRoot().hashCode();
	}


}
