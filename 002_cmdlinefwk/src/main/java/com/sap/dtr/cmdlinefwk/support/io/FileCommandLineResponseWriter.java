package com.sap.dtr.cmdlinefwk.support.io;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Supports printing of a model to a text file. Please note that the
 * content of the file will be replaced, unless appending is requested.
 */
public class FileCommandLineResponseWriter extends BaseCommandLineResponseWriter {

    private final String filePath;
    
    /**
     * The file is opened here and any existing content is truncated. FileNotFoundException is
     * thrown if it cannot be created or opened.
     */
    public FileCommandLineResponseWriter(String filePath) throws FileNotFoundException {
        super(new FileOutputStream(filePath));
        this.filePath = filePath;
    }

    /**
     * With append true, output is added to the end of an existing file.
     */
    public FileCommandLineResponseWriter(String filePath, boolean append) throws FileNotFoundException {
        super(new FileOutputStream(filePath, append));
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }
}
