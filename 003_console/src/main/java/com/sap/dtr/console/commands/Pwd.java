/*
 * Prints the session's current directory and describes the pwd command, which registers no options
 * or arguments, for the command-line help.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;

public class Pwd extends JDavCommand
{

    private static Messages pwdMessages = new Messages("com.sap.dtr.console.commands.pwdmessages");

    protected void runCommand() 
    {
        // The directory is printed through its toString on one line.
        writer.println(getSession().getDirectory().toString());
    }

    public static ICommandLineSpec getCommandLineSpec()
    {
        SimpleCommandLineSpec commandSpec =
            new SimpleCommandLineSpec("pwd", Pwd.class);
        commandSpec.setShortDescription(pwdMessages.getString("Pwd.CommandShortDescription"));

        commandSpec.addExample(
            new ExampleSpec(
                pwdMessages.getString("Pwd.DisplayCurrentDirectory_ExampleTitle"),
                "pwd",
                pwdMessages.getString("Pwd.DisplayCurrentDirectory_ExampleDescription")));
        return commandSpec;
    }
}
