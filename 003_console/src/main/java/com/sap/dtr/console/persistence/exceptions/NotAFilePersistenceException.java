/*
 * Unchecked failure for a storage path that is not a file. Both constructors end in the
 * three-argument one, which formats storage and path into the keyed message.
 */
package com.sap.dtr.console.persistence.exceptions;

import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.persistence.IFileSystemStorage;

import java.text.MessageFormat;

public class NotAFilePersistenceException extends PersistenceException {
    public NotAFilePersistenceException(IFileSystemStorage fileSystemStorage, Path pathToResource) {
        // Passes a null cause, so getCause() returns null.
        this(fileSystemStorage, pathToResource, null);
    }
    
    public NotAFilePersistenceException(IFileSystemStorage fileSystemStorage, Path pathToResource, Throwable cause) {
        super(MessageFormat.format(Messages.getString("NotAFilePersistenceException.NotAFile_Exception"), //$NON-NLS-1$
                fileSystemStorage.toString(),
                pathToResource.toString()),
            cause);
    }
}
