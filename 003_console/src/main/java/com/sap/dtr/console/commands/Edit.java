/*
 * Edits a repository file in the external program named by the console variable $editor and writes
 * any change back. runCommand checks that variable and records the remote file's last-modified
 * value. It then runs other console commands in order through application.runCommand: get into the
 * temp directory, exec the editor, then checkout, put and optionally checkin. The local file's
 * timestamp decides whether anything after exec runs. A second read of the remote last-modified
 * value decides between checking in and printing a warning.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.ScalarVariable;
import com.sap.dtr.cmdlinefwk.support.BooleanOptionSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.console.IResource;
import com.sap.dtr.console.Resource;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.commands.arguments.ActivityArgumentSpec;
import com.sap.dtr.console.namespace.PropertyName;
import com.sap.dtr.console.namespace.PropertyNamesList;

import java.io.File;
import java.text.MessageFormat;

public class Edit extends JDavCommand {
    private static Messages editMessages =
        new Messages("com.sap.dtr.console.commands.editmessages");

    private String path;
    /**
     * Defaults to true, so a check-in is attempted unless the option turns it off.
     */
    private boolean checkin = true;
    private String activity;

    public void setPath(String path){
        this.path = path;
    }

    public void setCheckin(boolean checkin){
        this.checkin = checkin;
    }

    public void setActivity(String activity){
        this.activity = activity;
    }

    @Override
    protected void runCommand() throws Exception {
        ScalarVariable editorVariable =
            (ScalarVariable)application.getVariablesStorage().getDeclaredVariable("editor");

        // A missing value, a null content or an empty string all count as unset. The exception
        // text names the variable, the vars command and a sample setting.
        if (
            editorVariable.getValue() == null ||
            editorVariable.getValue().get() == null ||
            "".equals(editorVariable.getValue().get()))
        {
            throw new CommandLineException(
                    MessageFormat.format(
                        editMessages.getString("Edit.EditorNotSet_Exception"),
                        "$editor", "vars", "vars -set \"editor=C:/WINDOWS/NOTEPAD.EXE\""));
        }

        // The temp copy sits directly in java.io.tmpdir under the resource's last path segment.
        // For example, /ws/a/repository.properties becomes <tmpdir>/repository.properties, and an
        // existing file with that name is reused.
        File tempDir = new File(System.getProperty("java.io.tmpdir"));
        File tempFile = new File(tempDir, new Path(path).getName());

        // The regex matches single backslashes, so C:\Temp\x becomes C:/Temp/x before it is
        // embedded in the command strings below.
        String localPath = tempFile.getAbsolutePath().replaceAll("\\\\", "/");

        PropertyNamesList pnl = new PropertyNamesList();
        pnl.add(PropertyName.DAV_getlastmodified);

        // Only getlastmodified is fetched. That value is the baseline for detecting a remote
        // change made while the file was being edited.
        IResource remoteFile = Resource.fetchResource(getSession(), new Path(path), pnl);
        String remoteLastModified = remoteFile.getProperty(PropertyName.DAV_getlastmodified).getValueAsString();

        // Both paths are wrapped in double quotes so that spaces survive when the command line is
        // parsed.
        application.runCommand("get \""+path+"\" \""+localPath+"\"");

        // The timestamp is taken after get, so the comparison below reflects only what happened
        // during exec.
        long lastModified = tempFile.lastModified();

        // The local path is wrapped in escaped quotes inside the quoted exec argument. The check
        // below sees only a save that has already happened by the time exec returns.
        application.runCommand("exec \"$editor  \\\""+localPath+"\\\"\"");
        // A save that leaves the timestamp unchanged is treated as no edit. In that case the
        // method returns before checkout, so nothing is written to the repository.
        if (lastModified != tempFile.lastModified()){
            writer.println(editMessages.getString("Edit.FileWasModified"));
        } else{
            writer.println(editMessages.getString("Edit.FileWasNotModified"));
            return;
        }

        // The activity is appended only when given. put and checkin refer to the console variables
        // $wr and $act, not to the path or activity given here.
        application.runCommand("checkout \""+path+"\""+(activity != null ? " "+activity : ""));
        application.runCommand("put \""+localPath+"\" $wr");

        remoteFile.refresh();
        // Any difference from the baseline triggers the warning. When a check-in was requested,
        // the command prints the checkin command for the user to run by hand instead of running
        // it.
        if (!remoteLastModified.equals(remoteFile.getProperty(PropertyName.DAV_getlastmodified).getValueAsString())){
            writer.println(
                    MessageFormat.format(
                            editMessages.getString("Edit.ConcurrentModification_Warning"),
                            path));
            if (checkin){
                writer.println(
                        MessageFormat.format(
                                editMessages.getString("Edit.ConcurrentModification_NoCheckin_Warning"),
                                "checkin $act"));
            }
        } else{
            // With check-in turned off, the change is left checked out and nothing more is
            // printed.
            if (checkin){
                application.runCommand("checkin $act");
            }
        }
    }

    /**
     * Both examples place the activity after the path; the second shows the negated option written
     * as -nocheckin.
     */
    public static ICommandLineSpec getCommandLineSpec() {
        SimpleCommandLineSpec commandSpec =
            new SimpleCommandLineSpec("edit", Edit.class);
        commandSpec.setShortDescription(
            editMessages.getString("Edit.CommandShortDescription"));
        commandSpec.setDescription(
            MessageFormat.format(
                editMessages.getString("Edit.CommandDescription"),
                "$editor"));

        commandSpec.addOption(
            new BooleanOptionSpec(
                "checkin",
                "ci",
                false,
                editMessages.getString("Edit.Checkin_OptionDescription")));

        commandSpec.addArgument(
            new ArgumentSpec(
                "path",
                true,
                editMessages.getString("Edit.Path_ArgumentDescription")));

        commandSpec.addArgument(
            new ActivityArgumentSpec(
                false,
                editMessages.getString("Edit.Activity_ArgumentDescription")));

        commandSpec.addExample(
            new ExampleSpec(
                editMessages.getString("Edit.EditRepositoryProperties_ExampleTitle"),
                "edit /ws/system/config/active/registry/repository.properties",
                MessageFormat.format(
                    editMessages.getString("Edit.EditRepositoryProperties_ExampleDescription"),
                    "/ws/system/config/active/registry/repository.properties", "$editor")));

        commandSpec.addExample(
            new ExampleSpec(
                editMessages.getString("Edit.EditRepositoryPropertiesWithSpecifiedActivityWithoutCheckin_ExampleTitle"),
                "edit -nocheckin /ws/system/config/active/registry/repository.properties /act/myActivity",
                MessageFormat.format(
                    editMessages.getString("Edit.EditRepositoryPropertiesWithSpecifiedActivityWithoutCheckin_ExampleDescription"),
                    "/ws/system/config/active/registry/repository.properties", "$editor", "/act/myActivity")));
        return commandSpec;
    }
}
