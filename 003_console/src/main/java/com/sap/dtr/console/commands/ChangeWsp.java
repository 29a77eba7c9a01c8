/*
 * Moves to the same relative location inside a different workspace. It reads the current workspace
 * root from the "ws" variable and computes the current directory relative to that root. It then
 * builds the target workspace path and appends the relative part. The actual move is delegated to
 * the "cd" command through the application, so cd's directory handling and its "dir" bookkeeping
 * apply.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.ScalarVariable;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.console.basis.Path;

import java.text.MessageFormat;

/**
 * Command "changewsp" for changing between workspaces.
 * Can be executed in full variant "changewsp" and shortcut "cw"
 */
public class ChangeWsp extends JDavCommand {

    private static Messages changeWspMessages = new Messages("com.sap.dtr.console.commands.changewspmessages");

    private String workspace;

    public void setWorkspace(String workspace) {
        this.workspace = workspace;
    }

    protected void runCommand() throws Exception {

        // Requires "ws" to be declared as a scalar variable. An empty value means the session is
        // not inside a workspace, and the command fails with a CommandLineException before
        // touching the directory.
        String currentWsp = ((ScalarVariable) application.getVariablesStorage().getDeclaredVariable("ws")).getValue().toString();
        if ("".equals(currentWsp)) {
            throw new CommandLineException(changeWspMessages.getString("ChangeWsp.NotInsideAWorkspace_Exception"));
        }

        Path currentWspPath = new Path(currentWsp);
        // With ws /ws/dir/wsp and current directory /ws/dir/wsp/java/src/com/sap/mypackage, this
        // gives java/src/com/sap/mypackage.
        Path relativePathInsideWsp = currentWspPath.getRelativePathFor(getSession().getDirectory());

        Path newWorkspacePath = new Path(workspace);

        // A relative workspace name is treated as a sibling of the current workspace. For example,
        // myNewWsp becomes /ws/dir/myNewWsp. An absolute path is used as given.
        if (newWorkspacePath.isRelative()) { //we allow specifying of new wsp by simple name (without path)
            newWorkspacePath = currentWspPath.getParent().appendAsRelative(newWorkspacePath);
        }

        // Continuing the example, the target is /ws/dir/myNewWsp/java/src/com/sap/mypackage.
        Path newPath = newWorkspacePath.appendAsRelative(relativePathInsideWsp);

        application.runCommand("cd " + newPath.toString());
    }

   public static ICommandLineSpec getCommandLineSpec() {

        // Registers the command under the full name "changewsp" and the shortcut "cw".
        SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("changewsp", "cw", ChangeWsp.class);

        commandSpec.setShortDescription(changeWspMessages.getString("ChangeWsp.CommandShortDescription"));
        commandSpec.setDescription(changeWspMessages.getString("ChangeWsp.CommandDescription"));

        commandSpec.addArgument(new ArgumentSpec("workspace", true, changeWspMessages.getString("ChangeWsp.Workspace_ArgumentDescription")));

        // This example form also shows the prompt before the command, so the reader sees the
        // starting directory.
        commandSpec.addExample(new ExampleSpec(
                changeWspMessages.getString("ChangeWsp.ChangeWsp_ExampleTitle"),
                "/ws/dir/wsp/java/src/com/sap/mypackage/>",
                "changewsp myNewWsp",
                MessageFormat.format(changeWspMessages.getString("ChangeWsp.ChangeWsp_ExampleDescription"),"/ws/dir/myNewWsp/java/src/com/sap/mypackage/")
        ));

        return commandSpec;
    }


}
