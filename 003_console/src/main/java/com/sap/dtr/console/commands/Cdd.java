/*
 * Descends from the given path through a chain of collections that each hold exactly one child
 * collection, and then makes the last one the session directory. Each step sends a depth-1
 * PROPFIND that asks only for DAV:resourcetype. The step continues only while the response has
 * exactly two entries and both are collections. The previous directory is saved in dir, and the
 * spec declares that the command updates the "dir" variable.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.console.Resource;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.commands.service.Propfinder;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.namespace.PropertyName;
import com.sap.dtr.console.namespace.PropertyNamesList;

import java.io.IOException;
import java.text.MessageFormat;

public class Cdd extends JDavCommand {

    private static Messages cddMessages = new Messages("com.sap.dtr.console.commands.cddmessages");

    private String path;
    private String dir;

    public void setPath(String path) {
        this.path = path;
    }

    public String getDir() {
        return dir;
    }

    public void runCommand() throws IOException, ResponseParsingException {

        // Captured before the loop, because setDirectory at the end would otherwise overwrite the
        // location being recorded.
        dir = getSession().getDirectory().toString();

        while (true) {
            PropertyNamesList pnl = new PropertyNamesList();
            pnl.add(PropertyName.DAV_resourcetype);

            // Depth "1" returns the resource and its direct members. The code uses res[1] as the
            // child to move into.
            Resource[] res = new Propfinder(getSession()).propfind(new Path(path), "1", pnl);
            // The loop stops on any count other than two, for example an empty folder or a folder
            // with several members, or when either entry is not a collection. For the spec
            // example, /ws/system/config/active/ACLs holds only the collection byPath, so path
            // becomes /ws/system/config/active/ACLs/byPath/. The next PROPFIND on that path does
            // not meet the test, so the loop ends there.
            if ((res.length != 2) ||
                            !res[0].getProperty(PropertyName.DAV_resourcetype).getValueAsString().equalsIgnoreCase("<DAV:collection></DAV:collection>") ||
                            !res[1].getProperty(PropertyName.DAV_resourcetype).getValueAsString().equalsIgnoreCase("<DAV:collection></DAV:collection>")
                            )
                break;
            else
                path = res[1].getPath().toString();
        }

        // The path where the descent stopped is resolved against the session and becomes the new
        // current directory.
        getSession().setDirectory(resolveSessionRelativePath(path));
    }

    /**
     * Returns a description of this command
     */
    public static ICommandLineSpec getCommandLineSpec() {

        SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("cdd", Cdd.class);

        commandSpec.setShortDescription(cddMessages.getString("Cdd.CommandShortDescription"));
        commandSpec.setDescription(cddMessages.getString("Cdd.CommandDescription"));

        commandSpec.addArgument(new ArgumentSpec("path", true, cddMessages.getString("Cdd.Path_ArgumentDescription")));
        commandSpec.updatesVariable("dir");

        commandSpec.addExample(new ExampleSpec(
                cddMessages.getString("Cdd.Cdd_ExampleTitle"),
                "cdd /ws/system/config/active/ACLs",
                MessageFormat.format(cddMessages.getString("Cdd.Cdd_ExampleDescription"),"/ws/system/config/active/ACLs/byPath/", "/ws/system/config/active/ACLs/", "byPath")
        ));

        return commandSpec;
    }

}
