/*
 * Lists one directory as a two-column table of last-modification time and name. It writes a
 * heading line and a blank line, then the table, to the writer. Setters must fill path and writer
 * before run is called.
 */
package com.sap.dtr.cmdlinefwk.testapp;

import com.sap.dtr.cmdlinefwk.ICommandLineResponseWriter;
import com.sap.dtr.cmdlinefwk.IWritingCommand;
import com.sap.dtr.cmdlinefwk.support.io.ModifiableTableModel;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DirCommand implements Runnable, IWritingCommand
{
    private String path;

    private ICommandLineResponseWriter writer;

    /**
     * Renders day, month and four-digit year with 24-hour time, separated by dots and colons.
     */
    private DateFormat dateFormatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    private String format;

    public DirCommand()
    {
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public void setFormat(String format)
    {
        this.format = format;
    }

    public void setWriter(ICommandLineResponseWriter writer)
    {
        this.writer = writer;
    }

    public void run()
    {
        writer.println("Directory of " + path);
        writer.println();
        File root = new File(path);
        // listFiles returns null when the path is not a directory or cannot be read; the check
        // below then prints a message instead of a table.
        File[] files = root.listFiles();

        ModifiableTableModel model = new ModifiableTableModel();
        model.setHeading(0, "Last Modification").setHeading(1, "Name");

        if (files == null)
        {
            writer.println("\"" + path + "\" is not a directory");
            return;
        }

        // Row i mirrors files[i], so the rows keep the order that listFiles returns, which is not
        // sorted.
        for (int i = 0; i < files.length; i++)
        {
            String name = files[i].getName();
            long lastModified = files[i].lastModified();
            model.setValue(i, 0, dateFormatter.format(new Date(lastModified)));
            // Directories get a trailing slash, so a folder named src appears as src/.
            if (files[i].isDirectory())
            {
                model.setValue(i, 1, name + "/");
            }
            else
            {
                model.setValue(i, 1, name);
            }
        }
        writer.print(model);
    }
}
