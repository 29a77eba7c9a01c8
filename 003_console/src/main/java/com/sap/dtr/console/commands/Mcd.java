/*
 * Creates a collection and changes into it by joining an md command and a cd command into one
 * script string and running it through the application, so that the existing md and cd commands do
 * the work. The optional cip flag is passed only to md; cd always gets the plain resource path.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.BooleanOptionSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;

import java.text.MessageFormat;

/** Create a collection and change into it **/
public class Mcd extends JDavCommand {

    private static Messages mcdMessages = new Messages("com.sap.dtr.console.commands.mcdmessages");

    private String resourcePath;

    /**
     * Defaults to false, so md runs without -cip unless the option is given.
     */
    private boolean cip = false;

    // methods to be called by the command line framework

    public void setCip(boolean cip) {
        this.cip = cip;
    }

    public void setResource(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    protected void runCommand() throws Exception {

        // Trace: resource sub with cip set gives the script md -cip sub;cd sub, with ; passed as
        // the separator; without cip, the -cip token and its trailing space are left out.
        application.runScript("md " + (cip ? "-cip " : "") + resourcePath + ";cd " + resourcePath,
                ";");
    }

    // command line framework callback
    public static ICommandLineSpec getCommandLineSpec() {
        // Registers mcd with no alias, and the same md + cd text is filled into both the short and
        // the long description. The examples cover creating under a checked-out working resource,
        // creating with -cip, and creating under a non-versioned collection.
        SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("mcd", Mcd.class);

        commandSpec
                .setShortDescription(MessageFormat.format(mcdMessages
                        .getString("Mcd.CommandShortDescription"), // NOI18N
                        "md + cd"));
        commandSpec.setDescription(MessageFormat.format(mcdMessages
                .getString("Mcd.CommandDescription"), // NOI18N
                "md + cd"));

        commandSpec.addOption(new BooleanOptionSpec("cip", "c", false, mcdMessages
                .getString("Mcd.Cip_OptionDescription"))); // cip

        // The single resource argument is used as the path for both md and cd.
        commandSpec.addArgument(new ArgumentSpec("resource", true, // NOI18N
                mcdMessages.getString("Mcd.Resource_ArgumentDescription"))); // resource

        // example: create directory under versioned collection
        commandSpec
                .addExample(new ExampleSpec(
                        mcdMessages
                                .getString("Mcd.CreateDirUnderVersionedCollectionAndChangeIntoIt_ExampleTitle"),
                        "checkout /ws/dir/wsp/dir/\nmcd $wr/subdir\nmd subsubdir\ncheckin $act",
                        MessageFormat
                                .format(
                                        mcdMessages
                                                .getString("Mcd.CreateDirUnderVersionedCollectionAndChangeIntoIt_ExampleDescription"),
                                        "/ws/dir/wsp/dir/", "$act", "mcd", "subdir", "$wr", "subsubdir", "md")));

        // example: create directory under versioned collection with CIP flag
        commandSpec
                .addExample(new ExampleSpec(
                        mcdMessages
                                .getString("Mcd.CreateDirUnderVersionedCollectionWithCipAndChangeIntoIt_ExampleTitle"),
                        "mcd -cip /ws/dir/wsp/dir/subdir\nmd -cip subsubdir",
                        MessageFormat
                                .format(
                                        mcdMessages
                                                .getString("Mcd.CreateDirUnderVersionedCollectionWithCipAndChangeIntoIt_ExampleDescription"),
                                        "/ws/dir/wsp/dir", "subdir", "subsubdir", "md")));

        // example: create directory under non-versioned collection
        commandSpec
                .addExample(new ExampleSpec(
                        mcdMessages
                                .getString("Mcd.CreateDirUnderNonVersionedCollectionAndChangeIntoIt_ExampleTitle"),
                        "mcd /ws/dir",
                        MessageFormat
                                .format(
                                        mcdMessages
                                                .getString("Mcd.CreateDirUnderNonVersionedCollectionAndChangeIntoIt_ExampleDescription"),
                                        "/ws/dir")));

        return commandSpec;
    }
}
