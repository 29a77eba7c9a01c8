package com.sap.dtr.console.basis.fileutil;

import java.io.File;
import java.nio.file.Files;

public class Util {

    /**
     * Deletes the folder with its files and subfolders. A missing folder is tolerated;
     * symbolic links are deleted, not followed.
     * @return <code>true</code> if the folder does not exist afterwards
     */
    public static boolean deleteFolder(File folder) {
        File[] children = Files.isSymbolicLink(folder.toPath()) ? null : folder.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                if (children[i].isDirectory()) {
                    deleteFolder(children[i]);
                } else {
                    children[i].delete();
                }
            }
        }
        folder.delete();
        return !folder.exists();
    }
}
