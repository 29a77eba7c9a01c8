/*
 * Unchecked failure about meta data of a stored resource. The keyed pattern is formatted with the
 * meta data string as argument 0, the storage text as 1 and the path text as 2.
 */
package com.sap.dtr.console.persistence.exceptions;

import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.persistence.IFileSystemStorage;

import java.text.MessageFormat;

public class MetaDataPersistenceException extends PersistenceException {
    public MetaDataPersistenceException(IFileSystemStorage fileSystemStorage, Path pathToResource, String metaData) {
        this(fileSystemStorage, pathToResource, metaData, null);
    }
    
    public MetaDataPersistenceException(IFileSystemStorage fileSystemStorage, Path pathToResource, String metaData, Throwable cause) {
        // toString is called on storage and path, so a null for either throws NullPointerException
        // here.
        super(MessageFormat.format(Messages.getString("MetaDataPersistenceException.MetaDataPersistence_Exception"), //$NON-NLS-1$
                metaData,
                fileSystemStorage.toString(),
                pathToResource.toString()),
            cause);
    }
}
