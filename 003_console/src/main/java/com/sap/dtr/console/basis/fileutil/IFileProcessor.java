/*
 * Callback that FilesProcessing calls once for each selected file or folder.
 */
package com.sap.dtr.console.basis.fileutil;

import java.io.File;
import java.io.IOException;

public interface  IFileProcessor {
    
    void process (File file) throws IOException;

}
