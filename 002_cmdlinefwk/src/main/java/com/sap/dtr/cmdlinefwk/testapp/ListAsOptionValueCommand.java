/*
 * Prints each string that setList supplied on its own line. run needs setList and setWriter called
 * first, and an empty array prints nothing.
 */
package com.sap.dtr.cmdlinefwk.testapp;

import com.sap.dtr.cmdlinefwk.ICommandLineResponseWriter;
import com.sap.dtr.cmdlinefwk.IWritingCommand;

public class ListAsOptionValueCommand implements Runnable, IWritingCommand
{

    private ICommandLineResponseWriter writer;

    private String[] value;

    public ListAsOptionValueCommand()
    {
    }

    public void run()
    {
        for (int i = 0; i < value.length; i++)
            writer.println(value[i]);

    }

    public void setWriter(ICommandLineResponseWriter writer)
    {
        this.writer = writer;
    }

    public void setList(String[] value)
    {
        this.value = value;
    }
}
