/*
 * Echoes the single string given through setValue as Value = followed by the string. TestCLApp
 * ties it to an option limited to v1 and abc. An unset value prints as Value = null.
 */
package com.sap.dtr.cmdlinefwk.testapp;

import com.sap.dtr.cmdlinefwk.ICommandLineResponseWriter;
import com.sap.dtr.cmdlinefwk.IWritingCommand;

public class OptionWithListOfValuesCommand implements Runnable, IWritingCommand
{
    private ICommandLineResponseWriter writer;

    private String value;

    public OptionWithListOfValuesCommand()
    {
    }

    public void run()
    {
        writer.println("Value = " + value);
    }

    public void setWriter(ICommandLineResponseWriter writer)
    {
        this.writer = writer;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
