/*
 * Runs a caller's processor on the direct children of one folder, picking either regular files
 * whose names end with a suffix or subdirectories. Both public methods hand a filter to one shared
 * loop, and nested folders are not entered.
 */
package com.sap.dtr.console.basis.fileutil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

public class FilesProcessing {

     public static void processFiles(File parentFolder, final String fileNameSuffix, IFileProcessor processor) throws IOException {
         process (parentFolder, processor, new FileFilter() {
             public boolean accept(File pathname) {
                 return pathname.isFile() && pathname.getName().endsWith(fileNameSuffix);
             }
        });
     }

     public static void processFolders(File parentFolder, IFileProcessor processor) throws IOException {
         process (parentFolder, processor, new FileFilter() {
             public boolean accept(File pathname) {
                 return pathname.isDirectory();
             }
        });
     }

     private static void process (File parentFolder, IFileProcessor processor , FileFilter filter) throws IOException  {
         // listFiles returns null when the folder is not a directory or cannot be read, and in
         // that case nothing is processed.
         File[] files = parentFolder.listFiles(filter);
        if (files != null) {
             for (int i = 0; i < files.length; i++) {
                 processor.process(files[i]);
             }
        }
    }
}
