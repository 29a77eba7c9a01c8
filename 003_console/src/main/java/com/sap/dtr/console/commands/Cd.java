/*
 * Changes the session's current directory to the given path, resolved against the session, and
 * keeps the directory it was in before in dir. The spec declares that the command updates the
 * "dir" variable. When the create flag is set, runCommand first creates any missing folders along
 * the path by running "md" commands through the application, and only then calls cd(). Both steps
 * resolve the same path against the same current directory, because the directory changes only
 * inside cd().
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.BooleanOptionSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.console.IResource;
import com.sap.dtr.console.Resource;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.namespace.PropertyName;
import com.sap.dtr.console.namespace.PropertyNamesList;

import java.io.IOException;
import java.text.MessageFormat;

public class Cd extends JDavCommand {

    private static Messages cdMessages = new Messages("com.sap.dtr.console.commands.cdmessages");

    private String path;
    /**
     * Directory before the change, set by cd() and read through getDir().
     */
    private String dir;
    private boolean create;

    public void setPath(String path) {
        this.path = path;
    }

    public String getDir() {
        return dir;
    }

    public void setCreate(boolean create){
        this.create = create;
    }

    public void runCommand() throws ResponseParsingException, IOException {

        // Creation must run before cd(), because cd() moves the session directory and a relative
        // path would then resolve against a different base.
        if (create) cdWithCreate(resolveSessionRelativePath(path));
        cd();
    }

    private  void cd () {
        // Read before setDirectory, so dir ends up with the old location rather than the new one.
        dir = getSession().getDirectory().toString();
        getSession().setDirectory(resolveSessionRelativePath(path));
    }

    /**
     * Works recursively up the path until it finds an existing parent, then creates folders on the
     * way back down. For /a/b/c where only /a exists: /a/b/c is missing and its parent /a/b is not
     * found, so the method recurses on /a/b. There the parent /a exists, so it runs "md /a/b".
     * Back in the outer call it fetches /a/b again and runs "md /a/b/c".
     */
    private void cdWithCreate (Path resourcePath) throws ResponseParsingException, IOException {
        IResource resource = new Resource(resourcePath, getSession());

        if (!resource.exists()){
            //create missing resource, which would be a folder because of command name:
            PropertyNamesList pnl = new PropertyNamesList();
            pnl.add(PropertyName.XCM_resource_type);
            // Only the XCM resource type property is requested, since the parent is needed only
            // for the isVCR check below.
            IResource parent = Resource.fetchResource(getSession(), resourcePath.getParent(), pnl);

            if (parent == null){
                cdWithCreate(resourcePath.getParent());
                parent = Resource.fetchResource(getSession(), resourcePath.getParent(), pnl);
            }

            // The "-cip" option is added only when the parent reports isVCR().
            application.runCommand("md " + ((parent.isVCR())?"-cip ":"") + resourcePath.toString());
        }
    }

    /**
     * Returns a description of this command
     */
    public static ICommandLineSpec getCommandLineSpec() {

        SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("cd", Cd.class);

        commandSpec.setShortDescription(cdMessages.getString("Cd.CommandShortDescription"));
        // Fills the description's placeholders with the "cd -" and "cd $dir" forms.
        commandSpec.setDescription(MessageFormat.format(cdMessages.getString("Cd.CommandDescription"),"cd -","cd $dir"));

        commandSpec.addOption(new BooleanOptionSpec("create", "c", false, cdMessages.getString("Cd.Create_OptionDescription")));

        commandSpec.addArgument(new ArgumentSpec("path", true, cdMessages.getString("Cd.Path_ArgumentDescription")));
        commandSpec.updatesVariable("dir");

        commandSpec.addExample(new ExampleSpec(
                cdMessages.getString("Cd.ChangeToAbsoluteDirectory_ExampleTitle"),
                "cd /ws/system/config/active/registry/",
                MessageFormat.format(cdMessages.getString("Cd.ChangeToAbsoluteDirectory_ExampleDescription"),"/ws/system/config/active/registry/")
        ));

        commandSpec.addExample(new ExampleSpec(
                cdMessages.getString("Cd.ChangeToRelativeDirectory_ExampleTitle"),
                "cd ../../inactive",
                MessageFormat.format(cdMessages.getString("Cd.ChangeToRelativeDirectory_ExampleDescription"),"/ws/system/config/active/registry/","/ws/system/config/inactive/")
        ));

        return commandSpec;
    }
}
