/*
 * Test command that prints each argument on its own line through the writer; setWriter must be
 * called before run, or run fails on the null writer.
 */
package com.sap.dtr.cmdlinefwk.testapp;

import com.sap.dtr.cmdlinefwk.ICommandLineResponseWriter;
import com.sap.dtr.cmdlinefwk.IWritingCommand;

public class CommandWithArgArray implements Runnable, IWritingCommand
{

    private ICommandLineResponseWriter writer;

    private String[] args;

    public CommandWithArgArray()
    {
    }

    public void run()
    {
        // Only an unset array prints the notice; an empty array prints nothing.
        if (args == null)
        {
            writer.println("No arguments given");
            return;
        }
        for (int i = 0; i < args.length; i++)
            writer.println(args[i]);

    }

    public void setWriter(ICommandLineResponseWriter writer)
    {
        this.writer = writer;
    }

    public void setArgs(String[] args)
    {
        this.args = args;
    }
}
