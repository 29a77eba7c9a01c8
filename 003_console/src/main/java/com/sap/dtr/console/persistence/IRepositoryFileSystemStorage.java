/*
 * Adds a Session accessor to the file-system storage operations.
 */
package com.sap.dtr.console.persistence;

import com.sap.dtr.console.deltav.Session;

public interface IRepositoryFileSystemStorage extends IFileSystemStorage {

  Session getSession();
}
