package com.sap.dtr.console.persistence.exceptions;

import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.persistence.IFileSystemStorage;

import java.text.MessageFormat;

public class NotAvailablePersistenceException extends PersistenceException {
    public NotAvailablePersistenceException(IFileSystemStorage fileSystemStorage, Path pathToResource) {
        this(fileSystemStorage, pathToResource, null);
    }

    public NotAvailablePersistenceException(IFileSystemStorage fileSystemStorage, Path pathToResource, Throwable cause) {
        super(MessageFormat.format(Messages.getString("NotAvailablePersistenceException.NotAvailableCannotRetrievePath_Exception"), //$NON-NLS-1$
                fileSystemStorage.toString(),
                pathToResource.toString()),
               cause);
    }
    
    /**
     * Creates the exception without a resource path and without a cause.
     * @param fileSystemStorage The file system storage being used.
     */
    public NotAvailablePersistenceException(IFileSystemStorage fileSystemStorage) {
        // The cast is required because a bare null would match both the Path and the Throwable
        // constructor, which does not compile.
        this(fileSystemStorage, (Throwable)null);
    }
    
    /**
     * Creates the exception without a resource path.
     * @param fileSystemStorage The file system storage being used.
     */
    public NotAvailablePersistenceException(IFileSystemStorage fileSystemStorage, Throwable cause) {
        // This uses its own message key with only the storage as {0}. A {1} in that pattern would
        // stay as raw text in the message.
        super(MessageFormat.format(Messages.getString("NotAvailablePersistenceException.NotAvailable_Exception"), //$NON-NLS-1$
                fileSystemStorage.toString()),
            cause);
    }
}
