/*
 * Writes a repository resource, such as the activity or propagation list in the examples, to a
 * local file by handing all the work to Exporter. The console fills in the resource path, the
 * local file and optional substitutions through the setters. runCommand passes them to Exporter
 * together with the session and writer.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.StringOptionSpec;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.commands.service.Exporter;
import com.sap.dtr.console.deltav.ResponseParsingException;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

public class Export extends JDavCommand {

    private static Messages exportMessages =
        new Messages("com.sap.dtr.console.commands.exportmessages");

    private String localFilePath;
    /**
     * Taken from the -s option and null when the option is absent. The example gives KEY=value
     * pairs joined by commas, and the array is handed to Exporter unchanged.
     */
    private String[] substitutions;

    private String resourcePath;


    public void setResource(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public void setLocalFile(String localFilePath) {
        this.localFilePath = localFilePath;
    }

    public void setSubstitutions(String[] substitutions) {
        this.substitutions = substitutions;
    }


    @Override
    protected void runCommand() throws IOException, ResponseParsingException {
        // The resource is wrapped as a repository Path and the local file as a java.io.File. The
        // literal false and null are the same on every run, and no option changes them.
        Exporter exporter =
            new Exporter(getSession(),
                         writer,
                         new Path(resourcePath),
                         false,
                         null,
                         substitutions,
                         new File(localFilePath));

        // All network and file I/O happens inside export, and its IOException or
        // ResponseParsingException passes straight out of runCommand.
        exporter.export();
    }


    /**
     * The option description is formatted with the three keys that can be substituted. The two
     * required arguments are read in order, resource first and then localFile.
     */
    public static ICommandLineSpec getCommandLineSpec() {
        SimpleCommandLineSpec commandSpec =
            new SimpleCommandLineSpec("export", Export.class);
        commandSpec.setShortDescription(
            exportMessages.getString("Export.CommandShortDescription"));
        commandSpec.setDescription(
            exportMessages.getString("Export.CommandDescription"));

        commandSpec.addOption(new StringOptionSpec(
                                  "substitutions",
                                  "s",
                                  false,
                                  java.text.MessageFormat.format(
                                      exportMessages.getString("Export.Substitutions_OptionDescription"),
                                      "PVC:USER_NAME, PVC:REPOSITORY_ID, PVC:REPOSITORY_NAME")));

        commandSpec.addArgument(new ArgumentSpec(
                                    "resource",
                                    true,
                                    exportMessages.getString("Export.Resource_ArgumentDescription")));
        commandSpec.addArgument(new ArgumentSpec(
                                    "localFile",
                                    true,
                                    exportMessages.getString("Export.LocalFile_ArgumentDescription")));

        commandSpec.addExample(new ExampleSpec(exportMessages.getString("Export.ExportActivity_ExampleTitle"),
                                               "export /act/myActivity c:/dir/myActivity.exp", java.text.MessageFormat.format(
                                                   exportMessages.getString("Export.ExportActivity_ExampleDescription"),
                                                   "/act/myActivity",
                                                   "c:/dir/myActivity.exp")));

        commandSpec.addExample(new ExampleSpec(exportMessages.getString("Export.ExportPropagationList_ExampleTitle"),
                                               "export /prop/myPropList c:/dir/myPropList.exp", java.text.MessageFormat.format(
                                                   exportMessages.getString("Export.ExportPropagationList_ExampleDescription"),
                                                   "/prop/myPropList",
                                                   "c:/dir/myPropList.exp")));

        // Shows all three substitution keys set at once in a single comma-separated -s value. The
        // description repeats each replacement value.
        commandSpec.addExample(new ExampleSpec(exportMessages.getString("Export.AnonymizedExport_ExampleTitle"),
                                               "export -s PVC:USER_NAME=SAP,PVC:REPOSITORY_ID=033bd94b116837e4b0d644c3c95e35b,PVC:REPOSITORY_NAME=DTR /prop/myPropList c:/dir/myPropList.exp", java.text.MessageFormat.format(
                                                   exportMessages.getString("Export.AnonymizedExport_ExampleDescription"),
                                                   "/prop/myPropList",
                                                   "c:/dir/myPropList.exp",
                                                   "SAP",
                                                   "033bd94b116837e4b0d644c3c95e35b",
                                                   "DTR")));

        return commandSpec;
    }
}
