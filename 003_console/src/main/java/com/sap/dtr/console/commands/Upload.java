/*
 * Uploads a local file or directory to a repository resource. runCommand checks that the local
 * path exists, resolves the target path through the session and hands both to an UploadTemplate,
 * which performs the transfer. The ungraceful flag is inverted into the template's graceful
 * setting, and checkin conflicts are rethrown as CheckinFailedException. getCommandLineSpec
 * declares the ungraceful option and the two required positional arguments, in the order
 * filesystemPath then resource.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.BooleanOptionSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.console.CheckinConflictsException;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.util.UploadTemplate;

import java.io.File;
import java.text.MessageFormat;

public class Upload extends JDavCommand {

    private static Messages uploadMessages = new Messages("com.sap.dtr.console.commands.uploadmessages");

    private String filesystemPath = null;
    private boolean ungraceful = false;
    private String resource;

    public void setFilesystemPath(String filesystemPath) {
        this.filesystemPath = filesystemPath;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public void setUngraceful(boolean ungraceful) {
        this.ungraceful = ungraceful;
    }

    protected void runCommand() throws Exception {
        try {
            File f = new File (filesystemPath);
            // A missing local path only prints a message and returns normally, so callers see no
            // exception for this case.
            if (!f.exists()) {
                writer.println(
                    MessageFormat.format(uploadMessages.getString("Upload.FileDoesNotExist"), filesystemPath));
                return;
            }
            
            // The resource argument goes through the session's createAbsolutePath before use, as
            // in the second example, whose target is ".".
            Path p = getSession().createAbsolutePath (new Path (resource));

            UploadTemplate uploadTemplate = UploadTemplate.create (getSession(),
                writer, application);
            // With the default ungraceful of false, the template runs in graceful mode.
            uploadTemplate.setGraceful (!ungraceful);

            uploadTemplate.put (f, p, "");

        } catch (CheckinConflictsException e) {
            throw new CheckinFailedException (e);
        }
    }

    public static ICommandLineSpec getCommandLineSpec() {
        SimpleCommandLineSpec commandSpec =
            new SimpleCommandLineSpec("upload", Upload.class);

        commandSpec.setShortDescription(uploadMessages.getString("Upload.CommandShortDescription"));

        commandSpec.setDescription(uploadMessages.getString("Upload.CommandDescription"));

        commandSpec.addOption(new BooleanOptionSpec("ungraceful",
            "u",
            false,
            uploadMessages.getString("Upload.UngracefulOptionDescription")));

        commandSpec.addArgument(new ArgumentSpec("filesystemPath",
            true,
            uploadMessages.getString("Upload.FilesystemPathArgumentDescription")));

        commandSpec.addArgument(new ArgumentSpec("resource",
                true,
                uploadMessages.getString("Upload.ResourceArgumentDescription")));

        commandSpec.addExample(new ExampleSpec(
                uploadMessages.getString("Upload.SynchronizeGracefulExampleTitle"),
            "upload c:/test/ /ws/dir/wsp/test/",
            uploadMessages.getString("Upload.SynchronizeGracefulExampleDescription")));

        commandSpec.addExample(new ExampleSpec(
                uploadMessages.getString("Upload.SynchronizeUngracefulExampleTitle"),
            "upload -ungraceful c:/test/ .",
            uploadMessages.getString("Upload.SynchronizeUngracefulExampleDescription")));

        return commandSpec;
    }

}
