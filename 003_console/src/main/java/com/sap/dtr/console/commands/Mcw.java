/*
 * Creates a workspace and changes into it by running the mw and cd commands as one script through
 * the application, so no request is sent directly from this class.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;

import java.text.MessageFormat;

/**
 * Create and change to a workspace
 */
public class Mcw extends JDavCommand {

    private static Messages mcwMessages = new Messages("com.sap.dtr.console.commands.mcwmessages");

    private String workspace;

    public void setWorkspace(String workspace) {
        this.workspace = workspace;
    }

    protected void runCommand() throws Exception {

        // For example, /ws/dir/wsp gives the script mw /ws/dir/wsp;cd /ws/dir/wsp, with ; passed
        // as the separator.
        application.runScript("mw " + workspace + ";cd " + workspace, ";");
    }

    // command line framework callback
    public static ICommandLineSpec getCommandLineSpec() {
        // Registers mcw with no alias and one workspace argument; the example runs only mw, and
        // its description is filled with the workspace path and its parent path.
        SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("mcw", Mcw.class);

        commandSpec
                .setShortDescription(MessageFormat.format(mcwMessages
                        .getString("Mcw.CommandShortDescription"), // NOI18N
                        "mw + cd"));
        commandSpec.setDescription(MessageFormat.format(mcwMessages
                .getString("Mcw.CommandDescription"), // NOI18N
                "mw + cd"));

        commandSpec.addArgument(new ArgumentSpec("workspace", true, // NOI18N
                mcwMessages.getString("Mcw.Workspace_ArgumentDescription"))); // workspace

        // example: create workspace and change into it
        commandSpec
                .addExample(new ExampleSpec(
                        mcwMessages
                                .getString("Mcw.CreateWorkspaceAndChangeIntoIt_ExampleTitle"),
                        "mw /ws/dir/wsp",
                        MessageFormat
                                .format(
                                        mcwMessages
                                                .getString("Mcw.CreateWorkspaceAndChangeIntoIt_ExampleDescription"),
                                        "/ws/dir/wsp/", "/ws/dir/")));

        return commandSpec;
    }
}
