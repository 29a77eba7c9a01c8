/*
 * Implements the mkproplist (alias mpl) console command, which sends one request to create a
 * propagation list for a workspace and can have the server populate it at the same time. The
 * setters store the parsed options in fields. runCommand first rejects filtering options given
 * without populate, then builds a MkPropagationListRequest from the fields and reacts to the
 * status of the answer. A 201 answer reports a plain creation; a 207 answer reports creation plus
 * population and lists any colliding resources. When close is set, a follow-up close command for
 * the same list path is run through the application after the request.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.BooleanOptionSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.StringArrayOptionSpec;
import com.sap.dtr.cmdlinefwk.support.StringOptionSpec;
import com.sap.dtr.console.FailOnAllResponsesAdapter;
import com.sap.dtr.console.Resource;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.commands.arguments.PropListArgumentSpec;
import com.sap.dtr.console.deltav.CreatedResponse;
import com.sap.dtr.console.deltav.MkPropagationListRequest;
import com.sap.dtr.console.deltav.MultiStatusResponse;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.formatters.ResourcePropertiesTableModel;

import java.io.IOException;
import java.text.MessageFormat;

public class MkPropList extends JDavCommand {

    /**
     * Resource bundle for every user-facing string of this command; it is static because the
     * static getCommandLineSpec reads it as well as runCommand.
     */
    private static Messages mkPropListMessages = new Messages("com.sap.dtr.console.commands.mkproplistmessages");

    /**
     * Path text of the propagation list to create; runCommand parses it into a Path for the
     * request but echoes this raw text in the success messages.
     */
    private String propagationList;

    private String workspace;

    /**
     * The string "-1" marks an unset bound: runCommand compares against it to tell whether the
     * option was given, and parseInt then turns it into -1 for the request.
     */
    private String minIsn = "-1";

    /**
     * Same "-1" convention as minIsn, for the upper bound.
     */
    private String maxIsn = "-1";

    /**
     * Asks the server to fill the list from the workspace; it is the only flag under which the isn
     * bounds and the include and exclude lists are accepted.
     */
    private boolean populate;

    /**
     * When true, a separate close command is run for the new list once execute has returned.
     */
    private boolean close;

    /**
     * Stays null unless the include option is given; runCommand uses null to detect that the
     * option was absent, and passes the value to the request unchanged.
     */
    private String[] inclusionList;

    /**
     * Null when no exclude option is given, with the same role as inclusionList in the check and
     * the request.
     */
    private String[] exclusionList;


    public void setPopulate(boolean populate) {
        this.populate = populate;
    }

    public void setClose(boolean close) {
        this.close = close;
    }

    public void setWorkspace(String workspace) {
        this.workspace = workspace;
    }

    public void setMinIsn(String minIsn) {
        this.minIsn = minIsn;
    }

    public void setMaxIsn(String maxIsn) {
        this.maxIsn = maxIsn;
    }

    public void setPropagationList(String propagationList) {
        this.propagationList = propagationList;
    }

    public void setInclude(String[] include) {
        inclusionList = include;
    }

    public void setExclude(String[] exclude) {
        exclusionList = exclude;
    }

    protected void runCommand() throws IOException,
                                       ResponseParsingException {
        
        // Filtering options only apply when populating. For example, "-w /ws/dir/wsp -min 2
        // myPropList" leaves populate false while minIsn is "2", so the command aborts here before
        // any request is sent. Adding -p lets the same input pass.
        if (! populate
                && (! minIsn.equals("-1") || ! maxIsn.equals("-1") || inclusionList != null || exclusionList != null)) {
            throw new CommandLineException(
                    MessageFormat.format(
                            mkPropListMessages.getString("MkPropList.InvalidCombinationOfOptions_Exception"),
                            new String[] { "minIsn, maxIsn, include", "exlude", "populate" }));
        }
        
        // Kept in a local because the same Path serves both the request and the later close
        // command.
        Path propListPath = new Path(propagationList);
        // parseInt runs only after the check above, so a non-numeric min or max raises
        // NumberFormatException here. With "-p -min 2 -max 8" the request gets 2 and 8, and with
        // neither bound given it gets -1 and -1.
        MkPropagationListRequest request = new MkPropagationListRequest(getSession(),
                                                                        propListPath,
                                                                        new Path(workspace),
                                                                        populate,
                                                                        inclusionList,
                                                                        exclusionList,
                                                                        Integer.parseInt(minIsn),
                                                                        Integer.parseInt(maxIsn));
        // Only the 201 and 207 handlers are overridden; any other response status is left to the
        // FailOnAllResponsesAdapter behaviour.
        request.execute(new FailOnAllResponsesAdapter() {

            // 201 Created means the list was created without population, and the message names the
            // list exactly as the user typed it.
            public void process_201_Created(CreatedResponse response) {
                writer.println(MessageFormat.format(mkPropListMessages
                                                            .getString("MkPropList.CreatedPropagationList"),
                                                    new Object[] { propagationList }));
            }

            // 207 Multi-Status means the list was created and populated; the multistatus body
            // carries the resources that collided during population.
            public void process_207_MultiStatus(MultiStatusResponse response) {
                writer.println(MessageFormat.format(mkPropListMessages
                                                            .getString("MkPropList.CreatedAndPopulatedPropagationList"),
                                                    new Object[] { propagationList }));
                Resource[] collidingResources = response.getResources();
                // The heading and table are printed only when at least one colliding resource came
                // back, so a clean population prints just the creation line.
                if (collidingResources.length > 0) {
                    writer.println(mkPropListMessages.getString("MkPropList.CollidingResources"));
                    writer.print(new ResourcePropertiesTableModel(collidingResources));
                }
            }
        });

        // Runs only after execute has returned, and passes the path's string form as the argument
        // of the close command line.
        if (close) {
            application.runCommand("close " + propListPath.toString());
        }
    }


    /**
     * Declares the command name mkproplist with alias mpl, its options, the propagation-list
     * argument and the help examples; each option name matches one of the setters above.
     */
    public static ICommandLineSpec getCommandLineSpec() {

        SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("mkproplist",
                                                                      "mpl",
                                                                      MkPropList.class);

        commandSpec.setShortDescription(mkPropListMessages
                .getString("MkPropList.CommandShortDescription"));

        // Workspace is the only option here built with true; all filtering and flag options are
        // built with false.
        commandSpec
                .addOption(new StringOptionSpec("workspace", "w", true,
                                                mkPropListMessages
                                                        .getString("MkPropList.Workpsace_OptionDescription")));

        commandSpec
                .addOption(new StringOptionSpec(
                                                "minIsn",
                                                "min",
                                                false,
                                                mkPropListMessages
                                                        .getString("MkPropList.MinIsn_OptionDescription")));

        // The literal values only fill placeholders of the maxIsn help text with an example and
        // are not read anywhere else.
        commandSpec
                .addOption(new StringOptionSpec(
                                                "maxIsn",
                                                "max",
                                                false,
                                                MessageFormat
                                                        .format(
                                                                mkPropListMessages
                                                                        .getString("MkPropList.MaxIsn_OptionDescription"),
                                                                new Object[] { "A1", "1", "A2", "2", "minISN=5", "maxISN=7",
                                                                              "A5", "A6" })));

        commandSpec
                .addOption(new BooleanOptionSpec("populate",
                        "p",
                        false,
                        mkPropListMessages.getString("MkPropList.Populate_OptionDescription")));

        // Include and exclude both accept several values, and their help texts are formatted with
        // the same example values.
        commandSpec
                .addOption(new StringArrayOptionSpec(
                                                     "include",
                                                     "i",
                                                     false,
                                                     MessageFormat
                                                             .format(
                                                                     mkPropListMessages
                                                                             .getString("MkPropList.Include_OptionDescription"),
                                                                     new Object[] { "dir", "a.txt", "b.txt",
                                                                                   "subdir", "subdir/a.txt", "-i /dir/",
                                                                                   "-i /dir" })));

        commandSpec
                .addOption(new StringArrayOptionSpec(
                                                     "exclude",
                                                     "e",
                                                     false,
                                                     MessageFormat
                                                             .format(
                                                                     mkPropListMessages
                                                                             .getString("MkPropList.Exclude_OptionDescription"),
                                                                     new Object[] { "dir", "a.txt", "b.txt",
                                                                                   "subdir", "subdir/a.txt", "-i /dir/",
                                                                                   "-i /dir" })));

        commandSpec
                .addOption(new BooleanOptionSpec("close",
                        "c",
                        false,
                        mkPropListMessages.getString("MkPropList.Close_OptionDescription")));

        // The positional argument carries the propagation list name; the examples pass a bare name
        // such as myPropList and describe it as /prop/myPropList.
        commandSpec.addArgument(new PropListArgumentSpec(true));

        commandSpec
                .addExample(new ExampleSpec(
                                            mkPropListMessages
                                                    .getString("MkPropList.CreateEmptyPropagationList_ExampleTitle"),
                                            "mpl -w /ws/dir/wsp myPropList",
                                            MessageFormat
                                                    .format(
                                                            mkPropListMessages
                                                                    .getString("MkPropList.CreateEmptyPropagationList_ExampleDescription"),
                                                            new Object[] { "/prop/myPropList", "/ws/dir/wsp" })));

        commandSpec
                .addExample(new ExampleSpec(
                                            mkPropListMessages
                                                    .getString("MkPropList.CreatePropagationListAndPopulateItWithCurrentWorkspaceState_ExampleTitle"),
                                            "mpl -w /ws/dir/wsp -p myPropList",
                                            MessageFormat
                                                    .format(
                                                            mkPropListMessages
                                                                    .getString("MkPropList.CreatePropagationListAndPopulateItWithCurrentWorkspaceState_ExampleDescription"),
                                                            new Object[] { "/prop/myPropList", "/ws/dir/wsp" })));

        commandSpec
                .addExample(new ExampleSpec(
                                            mkPropListMessages
                                                    .getString("MkPropList.CreatePropagationListAndPopulateItWithIsnRange_ExampleTitle"),
                                            "mpl -w /ws/dir/wsp -p -min 2 -max 8 myPropList",
                                            MessageFormat
                                                    .format(
                                                            mkPropListMessages
                                                                    .getString("MkPropList.CreatePropagationListAndPopulateItWithIsnRange_ExampleDescription"),
                                                            new Object[] { "/prop/myPropList", "/ws/dir/wsp", "2",
                                                                          "7", "8" })));

        // In the example the include paths form one comma-separated value, while the description
        // receives each path as a separate parameter.
        commandSpec
                .addExample(new ExampleSpec(
                                            mkPropListMessages
                                                    .getString("MkPropList.CreatePropagationListAndPopulateItWithCurrentWorkspaceStateLimitedToSubFolders_ExampleTitle"),
                                            "mpl -w /ws/dir/wsp -p -i /dir/subdir/,/dir/subdir2/ myPropList",
                                            MessageFormat
                                                    .format(
                                                            mkPropListMessages
                                                                    .getString("MkPropList.CreatePropagationListAndPopulateItWithCurrentWorkspaceStateLimitedToSubFolders_ExampleDescription"),
                                                            new Object[] { "/prop/myPropList", "/dir/subdir/",
                                                                          "/dir/subdir2/", "/ws/dir/wsp" })));

        commandSpec
                .addExample(new ExampleSpec(
                                            mkPropListMessages
                                                    .getString("MkPropList.CreatePropagationListAndPopulateItWithCurrentWorkspaceStateExcludingSubFolders_ExampleTitle"),
                                            "mpl -w /ws/dir/wsp -p -e /dir/subdir/,/dir/subdir2/ myPropList",
                                            MessageFormat
                                                    .format(
                                                            mkPropListMessages
                                                                    .getString("MkPropList.CreatePropagationListAndPopulateItWithCurrentWorkspaceStateExcludingSubFolders_ExampleDescription"),
                                                            new Object[] { "/prop/myPropList", "/ws/dir/wsp",
                                                                          "/dir/subdir/", "/dir/subdir2/" })));

        return commandSpec;
    }

}
