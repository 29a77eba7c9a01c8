/*
 * Implements the mkbaseline (alias mb) command. It fetches the named workspace as a resource, asks
 * it to create a baseline under the name that getName takes from the baseline path, and prints a
 * confirmation. An optional isn argument selects the createBaseline variant that takes a number,
 * and the optional comment is passed along in either case. A missing workspace, a non-numeric isn
 * and a failed precondition are each turned into a CommandLineException with a localized message.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.StringOptionSpec;
import com.sap.dtr.console.IResource;
import com.sap.dtr.console.PreconditionFailedException;
import com.sap.dtr.console.Resource;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.commands.arguments.BaselineArgumentSpec;
import com.sap.dtr.console.namespace.PropertyNamesList;

import java.text.MessageFormat;

/**
 * <tt>Mkbaseline</tt> is the command-line application command that
 * creates a baseline of a workspace.
 */
public class Mkbaseline extends JDavCommand {

    private static Messages mkBaselineMessages = new Messages("com.sap.dtr.console.commands.mkbaselinemessages");

    private String baseline;

    private String workspace;

    /**
     * Stays null when the optional isn argument is absent, which makes runCommand call the variant
     * without a number.
     */
    private String isn = null;

    /**
     * Null unless -c is given, and passed to createBaseline unchanged.
     */
    private String comment = null;


    public void setBaseline(String baseline) {
        this.baseline = baseline;
    }

    public void setWorkspace(String workspace) {
        this.workspace = workspace;
    }

    public void setIsn(String isn) {
        this.isn = isn;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    protected void runCommand() throws Exception {

        // The result is checked for null just below, and that check is how a missing workspace is
        // reported.
        IResource wsp = Resource.fetchResource(getSession(),
                                               new Path(workspace),
                                               new PropertyNamesList());
        if (wsp != null) {
            try {
                // With "mb myBaseline /ws/dir/wsp 10", isn is "10" and becomes 10 before the call;
                // without the fourth argument the variant without a number is used.
                if (isn != null) {
                    // Only getName of the baseline path is sent, not the full path.
                    wsp.createBaseline(new Path(baseline).getName(),
                                       (new Integer(isn)).intValue(),
                                       comment);
                } else {
                    wsp.createBaseline(new Path(baseline).getName(),
                                       comment);
                }
                // Printed only when createBaseline returned without an exception.
                writer.println(MessageFormat.format(mkBaselineMessages
                                                            .getString("Mkbaseline.CreatedBaseline"),
                                                    new Object[] { baseline }));
            } catch (NumberFormatException e) {
                // A non-numeric isn such as "ten" ends up here, and the raw text is echoed in the
                // message; the catch covers the whole try block, including the createBaseline
                // calls.
                throw new CommandLineException(
                        MessageFormat.format(
                                mkBaselineMessages
                                        .getString("Mkbaseline.InvalidIsn_Exception"),
                                new Object[] { isn }));
            } catch (PreconditionFailedException e) {
                // A failed precondition is reported as a name conflict, with the status 409, the
                // full baseline path and the condition name filled into the message.
                throw new CommandLineException(
                        MessageFormat.format(
                                mkBaselineMessages
                                        .getString("Mkbaseline.PreconditionFailed_Exception"),
                                new Object[] { "409", new Path(baseline)
                                        .toString(), "XCM:name-conflict" }));
            }
        } else {
            // Reached when fetchResource returned null for the workspace path, so no baseline is
            // attempted.
            throw new CommandLineException(
                    MessageFormat.format(
                            mkBaselineMessages
                                    .getString("Mkbaseline.WorkspaceNotFound_Exception"),
                            new Object[] { workspace }));
        }

    }


    /**
     * Declares mkbaseline with alias mb, a -c comment option and three positional arguments in the
     * order baseline, workspace, isn, of which only isn is built with false.
     */
    public static ICommandLineSpec getCommandLineSpec() {

        SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("mkbaseline",
                                                                      "mb",
                                                                      Mkbaseline.class);

        commandSpec.setShortDescription(mkBaselineMessages
                .getString("Mkbaseline.CommandShortDescription"));
        commandSpec.setDescription(mkBaselineMessages
                .getString("Mkbaseline.CommandDescription"));

        commandSpec.addOption(new StringOptionSpec("comment",
                "c",
                false,
                mkBaselineMessages.getString("Mkbaseline.Comment_OptionDescription")));

        commandSpec.addArgument(new BaselineArgumentSpec(true));

        commandSpec.addArgument(new ArgumentSpec("workspace",
                true,
                mkBaselineMessages
                        .getString("Mkbaseline.Workspace_ArgumentDescription")));

        commandSpec.addArgument(new ArgumentSpec("isn",
                false,
                mkBaselineMessages
                        .getString("Mkbaseline.Isn_ArgumentDescription")));

        commandSpec
                .addExample(new ExampleSpec(
                        mkBaselineMessages
                                .getString("Mkbaseline.CreateBaselineForCurrentWorkspaceState_ExampleTitle"),
                        "mb myBaseline /ws/dir/wsp",
                        MessageFormat
                                .format(
                                        mkBaselineMessages
                                                .getString("Mkbaseline.CreateBaselineForCurrentWorkspaceState_ExampleDescription"),
                                        new Object[] { "/baseline/myBaseline",
                                                      "/ws/dir/wsp" })));

        // The second example uses every input: comment, baseline, workspace and isn 10.
        commandSpec
                .addExample(new ExampleSpec(
                        mkBaselineMessages
                                .getString("Mkbaseline.CreateBaselineForSpecificWorkspaceState_ExampleTitle"),
                        "mb -c \"milestone 1\" myBaseline /ws/dir/wsp 10",
                        MessageFormat
                                .format(
                                        mkBaselineMessages
                                                .getString("Mkbaseline.CreateBaselineForSpecificWorkspaceState_ExampleDescription"),
                                        new Object[] { "/baseline/myBaseline",
                                                      "/ws/dir/wsp", "10",
                                                      "milestone 1" })));

        return commandSpec;

    }
}
