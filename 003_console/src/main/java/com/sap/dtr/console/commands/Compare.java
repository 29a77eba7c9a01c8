/*
 * Implements the compare command, which lists the differences between two version sets. Both paths
 * are made absolute through the session as soon as they are set. runCommand picks one of two
 * comparators by the byInt flag, hands it the optional folder path and passes the resulting
 * iterator of differences to a matching printer. Each printer reports an empty result in one line.
 * Otherwise it prints both paths, builds one table row per difference, with extra columns when
 * technical is set, aligns the columns and writes the table.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.BooleanOptionSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.StringOptionSpec;
import com.sap.dtr.cmdlinefwk.support.io.ModifiableTableModel;
import com.sap.dtr.console.IResource;
import com.sap.dtr.console.Resource;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.commands.service.VersionSetComparator;
import com.sap.dtr.console.commands.service.WorkspaceIntegrationComparator;
import com.sap.dtr.console.deltav.VersionSetCompareResultParser;
import com.sap.dtr.console.deltav.WorkspaceIntegrationsCompareResultParser;
import com.sap.dtr.console.formatters.ColumnAligningTableModel;

import java.text.MessageFormat;
import java.util.Iterator;

public class Compare extends JDavCommand {

    private static Messages compareMessages = new Messages(
            "com.sap.dtr.console.commands.comparemessages");

    /**
     * Already absolute; it is both handed to the Resource and printed in the headings, so the
     * output shows the resolved path rather than the typed one.
     */
    private Path versionSet1Path;

    private Path versionSet2Path;

    /**
     * Chooses integration-based comparison and output when true; the default false means a plain
     * content comparison.
     */
    private boolean byIntegrations = false;

    /**
     * Only adds columns to the output; it does not change which differences are found.
     */
    private boolean technical = false;

    /**
     * Stays null when the path option is not given, and is then passed to the comparator
     * unchanged.
     */
    private String path;

    // ~ Constructors
    // =========================================================================================

    /**
     * Construct a new <code>Compare</code> instance.
     */
    public Compare() {
        super();
    }

    // //////////////////////////////////////////////////////////////
    // Command line parameters
    // //////////////////////////////////////////////////////////////

    /**
     * Sets the path of the first version set to compare.
     * 
     * @param versionSet1Path the path to the first version set
     */
    public void setVersionSet1(String versionSet1Path) {
        // Calls getSession inside the setter, so the session must already be available when the
        // framework binds this argument.
        this.versionSet1Path = getSession().createAbsolutePath(new Path(versionSet1Path));
    }

    /**
     * Sets the path of the second version set to compare.
     * 
     * @param versionSet2Path the path to the second version set
     */
    public void setVersionSet2(String versionSet2Path) {
        this.versionSet2Path = getSession().createAbsolutePath(new Path(versionSet2Path));
    }

    /**
     * Sets the byIntegrations option. Results in source versiont set displayname outputs.
     * 
     * @param byInt <code>true</code> if by integrations compare.
     */
    public void setByInt(boolean byInt) {
        this.byIntegrations = byInt;
    }

    /**
     * Sets the technical option.
     * 
     * @param technical <code>true</code> if technical compare.
     */
    public void setTechnical(boolean technical) {
        this.technical = technical;
    }

    /**
     * Sets the path option. Only resources below this path will be compared.
     * 
     * @param path the path
     */
    public void setPath(String path) {
        this.path = path;
    }

    // //////////////////////////////////////////////////////////////
    // command implementation
    // //////////////////////////////////////////////////////////////

    /*
     * (non-Javadoc)
     * @see com.sap.dtr.console.commands.JDavCommand#runCommand()
     */
    protected void runCommand() throws Exception {

        // Both resources are built locally from the stored paths, with no fetch here, so a
        // nonexistent path is reported only by the comparator.
        IResource versionSet1 = new Resource(versionSet1Path, getSession());
        IResource versionSet2 = new Resource(versionSet2Path, getSession());

        if (byIntegrations) {
            WorkspaceIntegrationComparator comparator = new WorkspaceIntegrationComparator(
                    getSession(), versionSet1, versionSet2);
            // The folder limit is set before getDiffs, since the diffs are computed from the
            // comparator's state at that call.
            comparator.setFolderPath(path);
            printWorkspaceIntegrationDiffs(comparator.getDiffs());
        } else {
            VersionSetComparator comparator = new VersionSetComparator(getSession(), versionSet1,
                    versionSet2);
            comparator.setFolderPath(path);
            printVersionSetDiffs(comparator.getDiffs());
        }

    }

    /**
     * Prints integration differences as a table with five fixed columns: left marker, right
     * marker, source display name, ISN and integration date. The technical flag adds the
     * integration resource, source version set and owner as columns 5 to 7.
     */
    private void printWorkspaceIntegrationDiffs(Iterator diffs) {
        // An empty iterator gives a single message naming both workspaces, and no headings or
        // table are printed.
        if (!diffs.hasNext()) {
            // no diffs => inform user and return
            writer.println(MessageFormat.format(compareMessages
                    .getString("Compare.NoDifferencesFoundBetweenWorkspaces"), versionSet1Path
                    .toString(), versionSet2Path.toString()));
            return;
        }
        // diffs found => print them
        writer.println(compareMessages.getString("Compare.Workspace1") + versionSet1Path.toString());
        writer.println(compareMessages.getString("Compare.Workspace2")
                + versionSet2Path.toString());
        ModifiableTableModel table = new ModifiableTableModel();
        table.setHeading(0, compareMessages.getString("Compare.WS1"));
        table.setHeading(1, compareMessages.getString("Compare.WS2"));
        table.setHeading(2, compareMessages.getString("Compare.SourceVersionSetDisplayname"));
        table.setHeading(3, compareMessages.getString("Compare.ISN"));
        table.setHeading(4, compareMessages.getString("Compare.IntegrationDate"));
        if (technical) {
            table.setHeading(5, compareMessages.getString("Compare.IntegrationResource"));
            table.setHeading(6, compareMessages.getString("Compare.SourceVersionSet"));
            table.setHeading(7, compareMessages.getString("Compare.SourceVersionSetOwner"));
        }
        // Row index, incremented once per difference, so rows keep the iterator's order.
        int i = 0;
        while (diffs.hasNext()) {
            WorkspaceIntegrationsCompareResultParser.Diff diff = (WorkspaceIntegrationsCompareResultParser.Diff) diffs
                    .next();
            // leftWs
            if (diff.isLeft()) {
                // A difference present on both sides gets a star in both marker columns; one
                // present on neither leaves both cells empty.
                table.setValue(i, 0, "*");
            }
            if (diff.isRight()) {
                table.setValue(i, 1, "*");
            }
            table.setValue(i, 2, diff.getSourceVsetDisplayname());
            // ISN is turned into a string so that it can be right-aligned as column 3 below.
            table.setValue(i, 3, Integer.toString(diff.getIsn()));
            table.setValue(i, 4, diff.getLastModfidied());
            if (technical) {
                table.setValue(i, 5, diff.getIntegrationHref());
                table.setValue(i, 6, diff.getSourceVset());
                table.setValue(i, 7, diff.getSourceVsetOwner());
            }
            i++;
        }
        ColumnAligningTableModel align = new ColumnAligningTableModel(table);
        // Calls are chained on the aligner; the marker columns are centred and the ISN column is
        // right-aligned, while the other columns keep the model's default.
        align.center(0).center(1).right(3);
        writer.print(align);
    }

    /**
     * Prints version-set differences with columns for each side's state and the path, plus the
     * object id as column 3 when technical is set.
     */
    private void printVersionSetDiffs(Iterator diffs) {
        if (!diffs.hasNext()) {
            // no diffs => inform user and return
            writer.println(MessageFormat.format(compareMessages
                    .getString("Compare.NoDifferencesFoundBetweenVersionSets"), versionSet1Path
                    .toString(), versionSet2Path.toString()));
            return;
        }
        // diffs found => print them
        writer.println(compareMessages.getString("Compare.VersionSet1") + versionSet1Path.toString());
        writer
                .println(compareMessages.getString("Compare.VersionSet2")
                        + versionSet2Path.toString());
        ModifiableTableModel table = new ModifiableTableModel();
        table.setHeading(0, compareMessages.getString("Compare.VS1"));
        table.setHeading(1, compareMessages.getString("Compare.VS2"));
        table.setHeading(2, compareMessages.getString("Compare.Path"));
        if (technical) {
            table.setHeading(3, compareMessages.getString("Compare.ObjectID"));
        }
        int i = 0;
        while (diffs.hasNext()) {
            VersionSetCompareResultParser.Diff diff = (VersionSetCompareResultParser.Diff) diffs
                    .next();
            // leftVS
            if (diff.hasLeft()) {
                table.setValue(i, 0, "*");
            } else if (diff.isLeftDeleted()) {
                table.setValue(i, 0, compareMessages.getString("Compare.Deleted"));
            } else if (diff.isLeftDeactivated()) {
                table.setValue(i, 0, compareMessages.getString("Compare.Deactivated"));
            }
            // rightVS
            if (diff.hasRight()) {
                table.setValue(i, 1, "*");
            } else if (diff.isRightDeleted()) {
                table.setValue(i, 1, compareMessages.getString("Compare.Deleted"));
            } else if (diff.isRightDeactivated()) {
                table.setValue(i, 1, compareMessages.getString("Compare.Deactivated"));
            }
            // path
            String xcmPath = diff.getXcmPath();
            // Resource type is matched without regard to case, and it decides a trailing-slash
            // suffix on the shown path.
            if (diff.getResourceType().equalsIgnoreCase("COLLECTION")) {
                // A collection always ends in exactly one added slash; for example, "dir" becomes
                // "dir/" and "dir/" stays as is.
                if (!xcmPath.endsWith("/")) {
                    xcmPath += "/";
                }
            }
            else if (diff.getResourceType().equalsIgnoreCase("FUSION")) {
                // Both branches leave a fusion path ending in "//"; for example, "f" becomes "f//"
                // and "f/" also becomes "f//".
                if (!xcmPath.endsWith("/")) {
                    xcmPath += "//";
                } else {
                    xcmPath += "/";
                }
            }
                
            // Any other resource type shows the path unchanged.
            table.setValue(i, 2, xcmPath);
            // object-id
            if (technical) {
                table.setValue(i, 3, diff.getObjectId());
            }
            i++;
        }
        ColumnAligningTableModel align = new ColumnAligningTableModel(table);
        // Only the two state columns are centred; path and object id keep the default alignment.
        align.center(0);
        align.center(1);
        writer.print(align);
    }

    // //////////////////////////////////////////////////////////////
    // Command Line Specification
    // //////////////////////////////////////////////////////////////

    /**
     * Returns a command line specification for the class Compare.
     * 
     * @return a command line specification for the class Compare
     */
    public static ICommandLineSpec getCommandLineSpec() {
        SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("compare", "comp",
                Compare.class);
        commandSpec
                .setShortDescription(compareMessages.getString("Compare.CommandShortDescription"));
        commandSpec.setDescription(compareMessages.getString("Compare.CommandDescription"));

        commandSpec.addOption(new BooleanOptionSpec("byInt", "bi", false, compareMessages
                .getString("Compare.ByInt_OptionDescription")));
        commandSpec.addOption(new BooleanOptionSpec("technical", "t", false, compareMessages
                .getString("Compare.Technical_OptionDescription")));
        // The example path is filled into the option's help text through MessageFormat, so the
        // message must hold a placeholder for it.
        commandSpec.addOption(new StringOptionSpec("path", "p", false, MessageFormat.format(
                compareMessages.getString("Compare.Path_OptionDescription"), "/DCs/...")));

        commandSpec.addArgument(new ArgumentSpec("versionSet1", true, compareMessages
                .getString("Compare.VersionSet1_ArgumentDescription")));
        commandSpec.addArgument(new ArgumentSpec("versionSet2", true, compareMessages
                .getString("Compare.VersionSet2_ArgumentDescription")));
        commandSpec.addExample(new ExampleSpec(compareMessages
                .getString("Compare.CompareWorkspaces_ExampleTitle"),
                "compare /ws/dir/wsp1 /ws/dir/wsp2", MessageFormat.format(compareMessages
                        .getString("Compare.CompareWorkspaces_ExampleDescription"),
                        "/ws/dir/wsp1", "/ws/dir/wsp2")));
        commandSpec.addExample(new ExampleSpec(compareMessages
                .getString("Compare.CompareWorkspaceAndBaseline_ExampleTitle"),
                "compare /ws/dir/wsp /baseline/myBaseline", MessageFormat.format(compareMessages
                        .getString("Compare.CompareWorkspaceAndBaseline_ExampleDescription"),
                        "/ws/dir/wsp", "/baseline/myBaseline")));
        // The example description takes three values, so its message needs placeholders for both
        // workspaces and the folder path.
        commandSpec.addExample(new ExampleSpec(compareMessages
                .getString("Compare.CompareWorkspacesByIntegrations_ExampleTitle"),
                "compare -bi -path /DCs/sap.com/tc/mydc /ws/dir/wsp1 /ws/dir/wsp2",
                MessageFormat.format(compareMessages
                        .getString("Compare.CompareWorkspacesByIntegrations_ExampleDescription"),
                        "/ws/dir/wsp1", "/ws/dir/wsp2", "/DCs/sap.com/tc/mydc")));
        return commandSpec;
    }

}
