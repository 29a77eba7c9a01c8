/*
 * Lists version-set groups and the element paths in each. The setters put the base version set,
 * creator, name prefix and attribute map into one VsGroupReportParameters. runCommand sends a
 * VsGroupReportRequest that asks for XCM_element_set expanded with XCM_element. In the multistatus
 * callback the groups are sorted by their string form and printed one path per line. Under each
 * group, its element paths are sorted and indented one level.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.StringOptionSpec;
import com.sap.dtr.console.ExpandedProperty;
import com.sap.dtr.console.FailOnAllResponsesAdapter;
import com.sap.dtr.console.Property;
import com.sap.dtr.console.Resource;
import com.sap.dtr.console.basis.Href;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.commands.options.GroupOptionSpec;
import com.sap.dtr.console.deltav.MultiStatusResponse;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.deltav.VsGroupReportParameters;
import com.sap.dtr.console.deltav.VsGroupReportRequest;
import com.sap.dtr.console.namespace.PropertyName;
import com.sap.dtr.console.namespace.PropertyNamesList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

public class ListVsGroups extends JDavCommand
{
    private static Messages listVsGroupsMessages = new Messages(
            "com.sap.dtr.console.commands.listvsgroupsmessages");

    /**
     * Filled by the setters, all optional, and sent unchanged with the report.
     */
    private VsGroupReportParameters params = new VsGroupReportParameters();

    public void setBaseVersionSet(String baseVersionSet)
    {
        params.addWorkspace(new Path(baseVersionSet));
    }

    public void setUser(String user)
    {
        params.setCreator(user);
    }

    public void setNamePrefix(String namePrefix)
    {
        params.setNamePrefix(namePrefix);
    }

    public void setAttribs(Object attribs)
    {
        // The value comes from GroupOptionSpec and is cast to Map; any other type raises
        // ClassCastException.
        params.setGroupAttribs((Map) attribs);
    }

    protected void runCommand() throws IOException, ResponseParsingException
    {
        // Only the element set, expanded with each element's XCM_element, is requested, and that
        // is all the printing below reads.
        VsGroupReportRequest groupRep = new VsGroupReportRequest(getSession(), params,
                new PropertyNamesList().addExpanded(PropertyName.XCM_element_set, new PropertyNamesList().add(
                        PropertyName.XCM_element)));
        groupRep.execute(new FailOnAllResponsesAdapter()
        {
            public void process_207_MultiStatus(MultiStatusResponse response)
            {
                final Resource[] vsGroups = response.getResources();
                // Groups are ordered by Resource.toString using String.compareTo, which is
                // case-sensitive, so B sorts before a.
                Arrays.sort(vsGroups, new Comparator()
                {
                    public int compare(Object r1, Object r2)
                    {
                        String name1 = ((Resource) r1).toString();
                        String name2 = ((Resource) r2).toString();
                        return name1.compareTo(name2);
                    }
                });

                for (int i = 0; i < vsGroups.length; i++)
                {
                    Resource group = vsGroups[i];
                    writer.println(group.getPath().toString());

                    Property elementSetProperty = group.getProperty(PropertyName.XCM_element_set);

                    // The indent is raised for each group and lowered at the end of the loop body,
                    // so element lines appear nested under their group.
                    writer.incrIndent();

                    // A non-expanded element-set property means no element resources came back, so
                    // the Empty message is printed instead.
                    if (elementSetProperty instanceof ExpandedProperty)
                    {
                        Resource[] elementSet = ((ExpandedProperty) group.getProperty(PropertyName.XCM_element_set))
                                .getValueAsResources();

                        // Elements are ordered by the path of their first XCM_element href; an
                        // element without hrefs compares as the empty string and sorts first.
                        Arrays.sort(elementSet, new Comparator()
                        {
                            public int compare(Object r1, Object r2)
                            {
                                Href[] xcmElementHrefs = ((Resource) r1).getProperty(PropertyName.XCM_element)
                                        .getValueAsHrefs();
                                String path1 = xcmElementHrefs.length > 0 ? xcmElementHrefs[0].getPath().toString()
                                        : "";
                                xcmElementHrefs = ((Resource) r2).getProperty(PropertyName.XCM_element)
                                        .getValueAsHrefs();
                                String path2 = xcmElementHrefs.length > 0 ? xcmElementHrefs[0].getPath().toString()
                                        : "";
                                return path1.compareTo(path2);
                            }
                        });

                        for (int j = 0; j < elementSet.length; j++)
                        {
                            Property xcmElement = elementSet[j].getProperty(PropertyName.XCM_element);

                            // Only a 200 status is taken to carry a value; otherwise the line
                            // shows the property name and its status instead of a path.
                            if (xcmElement.getDeltaVStatus().is_200_OK())
                            {
                                // Only the first href is printed, even if there are more.
                                Path elementPath = xcmElement.getValueAsHrefs()[0].getPath();
                                writer.println(elementPath.toString());
                            }
                            else
                            {
                                writer.println(PropertyName.XCM_element.toString() + ": "
                                        + xcmElement.getDeltaVStatus().toString());
                            }
                        }
                    }
                    else
                    {
                        writer.println(listVsGroupsMessages.getString("ListVsGroups.Empty"));
                    }

                    writer.decrIndent();

                }
            }
        });
    }

    public static ICommandLineSpec getCommandLineSpec()
    {
        // Registered as listGroups with short form lg; it declares no arguments and no long
        // description.
        SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("listGroups", "lg", ListVsGroups.class);
        commandSpec.setShortDescription(listVsGroupsMessages.getString("ListVsGroups.CommandShortDescription"));

        commandSpec.addOption(new StringOptionSpec("baseVersionSet", "b", false, listVsGroupsMessages
                .getString("ListVsGroups.BaseVersionSet_OptionDescription")));
        commandSpec.addOption(new StringOptionSpec("user", "u", false, listVsGroupsMessages
                .getString("ListVsGroups.User_OptionDescription")));
        commandSpec.addOption(new StringOptionSpec("namePrefix", "n", false, listVsGroupsMessages
                .getString("ListVsGroups.NamePrefix_OptionDescription")));
        commandSpec.addOption(new GroupOptionSpec("attribs", "att", false, listVsGroupsMessages
                .getString("ListVsGroups.Attribs_OptionDescription")));

        return commandSpec;
    }
}
