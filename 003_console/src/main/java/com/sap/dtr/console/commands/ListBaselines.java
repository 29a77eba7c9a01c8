/*
 * Lists the baselines of one workspace as a property table. runCommand reads the workspace's
 * XCM_baseline_set property to get the baseline paths. It then sends one property query per
 * baseline, asking for its ISN, its DAV comment and any properties named on the command line, and
 * collects one Resource for each. sortBaselines sorts that array in place using the ascending and
 * sortByISN flags set by the setters, and ResourcePropertiesTableModel prints it.
 * getCommandLineSpec declares the options and arguments whose names match those setters.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.BooleanOptionSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.StringOptionSpec;
import com.sap.dtr.console.Resource;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.commands.options.AliasOptionSpec;
import com.sap.dtr.console.commands.service.Propfinder;
import com.sap.dtr.console.commands.values.AliasSetValue;
import com.sap.dtr.console.formatters.ResourcePropertiesTableModel;
import com.sap.dtr.console.namespace.PropertyName;
import com.sap.dtr.console.namespace.PropertyNamesList;

import java.text.Collator;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

public class ListBaselines extends JDavCommand
{
    /**
     * Resource bundle with this command's localized texts; it is static because the static
     * getCommandLineSpec reads it before any instance exists.
     */
    private static Messages listBaselinesMessages = new Messages(
            "com.sap.dtr.console.commands.listbaselinesmessages");

    private Path workspacePath;

    /**
     * Qualified property names from the optional properties argument; when null, only the ISN and
     * the comment are queried for each baseline.
     */
    private String[] properties = null;

    /**
     * Alias definitions; runCommand turns them into the map that PropertyName.getByQName uses to
     * resolve the names in properties.
     */
    private String[] aliases = null;

    private boolean ascending = true;

    /**
     * By default the sort is by ascending ISN; setDesc and setSort change that.
     */
    private boolean sortByISN = true;

    public void setWorkspace(String workspace)
    {
        this.workspacePath = new Path(workspace);
    }

    public void setProperties(String[] atts)
    {
        this.properties = atts;
    }

    public void setAlias(String[] aliases)
    {
        this.aliases = aliases;
    }

    public void setDesc(boolean desc)
    {
        // Inverts the flag, so ascending stays true unless desc is given.
        this.ascending = !desc;
    }

    public void setSort(String sort)
    {
        // Only the word path, in any letter case, selects path order; null, isn or any other text,
        // including a misspelling, falls back to ISN order.
        if (sort != null && sort.equalsIgnoreCase("path"))
        {
            this.sortByISN = false;
        }
        else this.sortByISN = true;
    }

    protected void runCommand() throws Exception
    {
        // Built first because every custom property name below is resolved against this map.
        Map aliasMap = new AliasSetValue(aliases).getAliasMap();
        Propfinder pf = new Propfinder(getSession());
        PropertyNamesList pnl = new PropertyNamesList();
        pnl.add(PropertyName.XCM_baseline_set);
        // The "0" argument and the use of element [0] show that a single resource, the workspace
        // itself, is expected back.
        Resource[] workspace = pf.propfind(workspacePath, "0", pnl);

        writer.println(MessageFormat.format(listBaselinesMessages.getString("ListBaselines.Baselines"),
                workspacePath.toString()));

        Path[] baselinePaths = workspace[0].getProperty(PropertyName.XCM_baseline_set).getValueAsPaths();
        Resource[] baselines = new Resource[baselinePaths.length];

        if (baselinePaths != null)
        {
            for (int i = 0; i < baselinePaths.length; i++)
            {
                // A fresh Propfinder and property list for each baseline keeps each request
                // separate; every list holds XCM_isn, which the sort needs, and DAV_comment.
                pf = new Propfinder(getSession());
                pnl = new PropertyNamesList();
                pnl.add(PropertyName.XCM_isn);
                pnl.add(PropertyName.DAV_comment);
                if (properties != null)
                {
                    for (int j = 0; j < properties.length; j++)
                    {
                        // Each user-supplied name is resolved through aliasMap, so alias-prefixed
                        // names become full property names.
                        PropertyName pn = PropertyName.getByQName(properties[j], aliasMap);
                        pnl.add(pn);
                    }
                }
                Resource[] baseline = pf.propfind(baselinePaths[i], "0", pnl);
                // Only the first returned resource is kept, so baselines[i] matches
                // baselinePaths[i] until the sort reorders them.
                baselines[i] = baseline[0];
            }
        }

        sortBaselines(baselines, ascending, sortByISN);
        writer.print(new ResourcePropertiesTableModel(baselines));
    }

    private void sortBaselines(Resource[] baselines, final boolean ascending, final boolean sortByISN)
    {
        // A fixed US collator gives locale-aware path order that does not depend on the machine's
        // default locale.
        final Collator usCollator = Collator.getInstance(Locale.US);

        Comparator c = new Comparator()
        {

            public int compare(Object o1, Object o2)
            {
                Resource b1;
                Resource b2;
                // Descending order comes from swapping the operands, which reverses both the ISN
                // and the path comparison. With ISNs 3 and 5, ascending returns -1 and puts 3
                // first; descending compares 5 with 3, returns 1 and puts 5 first.
                if (ascending)
                {
                    b1 = (Resource) o1;
                    b2 = (Resource) o2;
                }
                else
                {
                    b1 = (Resource) o2;
                    b2 = (Resource) o1;
                }
                // Each baseline must carry an XCM_isn whose text parses as an int; otherwise this
                // throws NumberFormatException and the sort stops.
                int isn1 = new Integer(b1.getProperty(PropertyName.XCM_isn).getValueAsString()).intValue();
                int isn2 = new Integer(b2.getProperty(PropertyName.XCM_isn).getValueAsString()).intValue();
                String path1 = b1.getPath().toString();
                String path2 = b2.getPath().toString();

                // Equal ISNs fall through to the path comparison, so ties are ordered by path.
                // With path sorting the ISN is still parsed but ignored.
                if (sortByISN)
                {
                    if (isn1 < isn2)
                        return -1;
                    else if (isn1 > isn2) return 1;
                }
                return usCollator.compare(path1, path2);
            }
        };
        // Sorts the caller's array in place; nothing is returned.
        Arrays.sort(baselines, c);
    }

    public static ICommandLineSpec getCommandLineSpec()
    {
        SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("listBaselines", "lbl", ListBaselines.class);
        commandSpec.setShortDescription(listBaselinesMessages.getString("ListBaselines.CommandShortDescription"));
        // The literal ISN is filled into the description pattern, and the sort option's text shows
        // isn and path as its two values.
        commandSpec.setDescription(MessageFormat.format(
                listBaselinesMessages.getString("ListBaselines.CommandDescription"), "ISN"));
        commandSpec.addOption(new StringOptionSpec("sort", "s", false, MessageFormat.format(listBaselinesMessages
                .getString("ListBaselines.Sort_OptionDescription"), "isn", "path")));
        commandSpec.addOption(new BooleanOptionSpec("desc", "d", false, listBaselinesMessages
                .getString("ListBaselines.Desc_OptionDescription")));

        commandSpec.addOption(new AliasOptionSpec(false));
        // workspace is required and properties is optional; their names match setWorkspace and
        // setProperties.
        commandSpec.addArgument(new ArgumentSpec("workspace", true, listBaselinesMessages
                .getString("ListBaselines.Workspace_ArgumentDescription")));
        commandSpec.addArgument(new ArgumentSpec("properties", false, listBaselinesMessages
                .getString("ListBaselines.Properties_ArgumentDescription")));
        commandSpec.addExample(new ExampleSpec(listBaselinesMessages
                .getString("ListBaselines.ListBaselines_ExampleTitle"), "lbl -d /ws/dir/wsp", MessageFormat.format(
                listBaselinesMessages.getString("ListBaselines.ListBaselines_ExampleDescription"), "/ws/dir/wsp",
                "ISN")));
        commandSpec
                .addExample(new ExampleSpec(
                        listBaselinesMessages
                                .getString("ListBaselines.ListBaselinesSortedByNameWithProperties_ExampleTitle"),
                        "lbl -s path /ws/dir/wsp DAV:owner,DAV:creationdate", MessageFormat
                                .format(
                                        listBaselinesMessages
                                                .getString("ListBaselines.ListBaselinesSortedByNameWithProperties_ExampleDescription"),
                                        "/ws/dir/wsp", "DAV:owner", "DAV:creationdate")));

        return commandSpec;
    }

}
