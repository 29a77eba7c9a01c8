/*
 * Reports version collisions in one or more workspaces and prints them as a table. The setters
 * collect filters (workspaces, creator, state, ISN range) into a shared CollisionReportParameters
 * and extra property names into props. runCommand adds the active and colliding versions, each
 * expanded with five fixed properties, then builds and runs a CollisionReportRequest. The
 * multistatus callback can keep only the results whose active-version path fully matches the
 * regular expression. It then prints either a ResourcePropertiesTableModel or a no-conflicts
 * message.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.ListOfValues;
import com.sap.dtr.cmdlinefwk.support.ListOfValuesOptionSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.StringOptionSpec;
import com.sap.dtr.console.FailOnAllResponsesAdapter;
import com.sap.dtr.console.Property;
import com.sap.dtr.console.Resource;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.deltav.CollisionReportParameters;
import com.sap.dtr.console.deltav.CollisionReportRequest;
import com.sap.dtr.console.deltav.MultiStatusResponse;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.formatters.ResourcePropertiesTableModel;
import com.sap.dtr.console.namespace.PropertyName;
import com.sap.dtr.console.namespace.PropertyNamesList;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.regex.PatternSyntaxException;

public class ListConflicts extends JDavCommand
{
    /**
     * Command-specific texts; the shared bundle below supplies the message for an invalid regular
     * expression.
     */
    private static Messages listConflictsMessages = new Messages(
            "com.sap.dtr.console.commands.listconflictsmessages");

    private static Messages messages = new Messages(
            "com.sap.dtr.console.commands.messages");

    /**
     * Filter values gathered by the setters and sent with the report request.
     */
    private CollisionReportParameters params = new CollisionReportParameters();

    /**
     * Properties requested for each collision; names from setProperty come first, and runCommand
     * appends the expanded versions.
     */
    private PropertyNamesList props = new PropertyNamesList();

    /**
     * Null means no path filtering is done.
     */
    private String pathRegExp = null;

    public void setWorkspaces(String[] workspaces)
    {
        // Every given workspace path is added, so several workspaces are reported in one request.
        for (int i = 0; i < workspaces.length; i++)
            params.addWorkspace(new Path(workspaces[i]));
    }

    public void setRegularExpression(String pathRegExp)
    {
        this.pathRegExp = pathRegExp;
    }

    public void setUser(String user)
    {
        params.setCreator(user);
    }

    public void setState(String state)
    {
        params.setCollisionState(state);
    }

    public void setProperty(String[] properties)
    {
        // Walks the array from the end, so for XCM:a,XCM:b the list gets XCM:b before XCM:a.
        // Unlike ListBaselines, names are resolved without an alias map.
        for (int i = properties.length - 1; i >= 0; i--)
            props.add(PropertyName.getByQName(properties[i]));
    }

    public void setFromIsn(String fromIsn)
    {
        // Integer.parseInt throws NumberFormatException for text such as 12a; 12 is stored as
        // given.
        params.setFromIsn(Integer.parseInt(fromIsn));
    }

    public void setToIsn(String toIsn)
    {
        // Parsed the same way as fromIsn, with the same failure on non-numeric text.
        params.setToIsn(Integer.parseInt(toIsn));
    }

    protected void runCommand() throws IOException, ResponseParsingException
    {
        // The same five properties are requested for both versions, so the table can show owner,
        // creating workspace, deleted flag, creation date and path for each side.
        PropertyNamesList propNList = new PropertyNamesList();
        propNList.add(PropertyName.DAV_owner);
        propNList.add(PropertyName.XCM_creator_workspace);
        propNList.add(PropertyName.XCM_deleted);
        propNList.add(PropertyName.DAV_creationdate);
        propNList.add(PropertyName.XCM_path);

        // Changes the props field, appending after any user properties.
        props.addExpanded(PropertyName.XCM_active_version, propNList);
        props.addExpanded(PropertyName.XCM_colliding_version, propNList);
        CollisionReportRequest collRep = new CollisionReportRequest(getSession(), params, props);

        // Only the 207 multistatus handler is overridden here; other responses are left to
        // FailOnAllResponsesAdapter.
        collRep.execute(new FailOnAllResponsesAdapter()
        {
            public void process_207_MultiStatus(MultiStatusResponse response) throws ResponseParsingException
            {
                Resource[] visibleRes;
                Resource[] res = response.getResources();
                ArrayList visibleResources = new ArrayList();

                if (pathRegExp != null)
                {

                    // The filter looks only at the first resource in the expanded
                    // XCM_active_version value, which must be present and hold an XCM_path.
                    for (int i = 0; i < res.length; i++)
                    {
                        Property p = res[i].getProperty(PropertyName.XCM_active_version);
                        visibleRes = (Resource[]) p.getValue();
                        Resource av = visibleRes[0];
                        try
                        {
                            // String.matches needs the whole path to match. So /DCs/v/d keeps only
                            // that exact path, while /DCs/v/d/.* keeps everything below it. The
                            // pattern is compiled on each call, so a malformed one fails on the
                            // first result.
                            if (av.getProperty(PropertyName.XCM_path).getValueAsString().matches(pathRegExp))
                            {
                                visibleResources.add(res[i]);
                            }
                        }
                        catch (PatternSyntaxException e)
                        {
                            String msg = MessageFormat.format(messages
                                    .getString("InvalidRegularExpressionException.InvalidRegularExpression_Exception"),
                                    e.toString());
                            // Wrapping the error in CommandLineException reports a malformed
                            // pattern as a command-line error with localized text, not as a raw
                            // PatternSyntaxException.
                            throw new CommandLineException(msg, e);
                        }
                    }
                    // res is replaced by the results that matched, in their original order.
                    res = (Resource[]) visibleResources.toArray(new Resource[visibleResources.size()]);
                }

                // Covers both an empty report and a filter that removed every result.
                if (res.length != 0)
                    writer.print(new ResourcePropertiesTableModel(res));
                else
                    writer.println(listConflictsMessages.getString("ListConflicts.NoConflictsFound"));
            }
        });
    }

    public static ICommandLineSpec getCommandLineSpec()
    {
        SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("listConflicts", "lc", ListConflicts.class);
        commandSpec.setShortDescription(listConflictsMessages.getString("ListConflicts.CommandShortDescription"));
        commandSpec.setDescription(listConflictsMessages.getString("ListConflicts.CommandDescription"));

        commandSpec.addOption(new StringOptionSpec("user", "u", false, listConflictsMessages
                .getString("ListConflicts.User_OptionDescription")));
        // state accepts only open, closed or locked.
        commandSpec.addOption(new ListOfValuesOptionSpec("state", "s", false, listConflictsMessages
                .getString("ListConflicts.State_OptionDescription"), new ListOfValues("open",
                listConflictsMessages.getString("ListConflicts.Open_Description"), "closed",
                listConflictsMessages.getString("ListConflicts.Closed_Description"),
                "locked", listConflictsMessages.getString("ListConflicts.Locked_Description"))));
        commandSpec.addOption(new StringOptionSpec("property", "p", false, listConflictsMessages
                .getString("ListConflicts.Properties_OptionDescription")));
        commandSpec.addOption(new StringOptionSpec("regularExpression", "re", false, listConflictsMessages
                .getString("ListConflicts.RegularExpression_OptionDescription")));
        // fromIsn and toIsn have no short form and arrive as strings, which their setters parse.
        commandSpec.addOption(new StringOptionSpec("fromIsn", false, listConflictsMessages
                .getString("ListConflicts.FromIsn_OptionDescription")));
        commandSpec.addOption(new StringOptionSpec("toIsn", false, listConflictsMessages
                .getString("ListConflicts.ToIsn_OptionDescription")));
        commandSpec.addArgument(new ArgumentSpec("workspaces", true, listConflictsMessages
                .getString("ListConflicts.Workspaces_ArgumentDescription")));

        commandSpec.addExample(new ExampleSpec(listConflictsMessages
                .getString("ListConflicts.ListConflicts_ExampleTitle"), "lc /ws/dir/wsp", MessageFormat.format(
                listConflictsMessages.getString("ListConflicts.ListConflicts_ExampleDescription"), "/ws/dir/wsp")));
        commandSpec.addExample(new ExampleSpec(listConflictsMessages
                .getString("ListConflicts.ListConflictsForUser_ExampleTitle"), "lc -u user -s open /ws/dir/wsp",
                MessageFormat.format(listConflictsMessages
                        .getString("ListConflicts.ListConflictsForUser_ExampleDescription"), "/ws/dir/wsp", "user")));
        commandSpec
                .addExample(new ExampleSpec(
                        listConflictsMessages.getString("ListConflicts.ListClosedConflictsWithProperties_ExampleTitle"),
                        "lc -s closed -p XCM:resolution-date,XCM:resolving-activity /ws/dir/wsp",
                        MessageFormat
                                .format(
                                        listConflictsMessages
                                                .getString("ListConflicts.ListClosedConflictsWithProperties_ExampleDescription"),
                                        "/ws/dir/wsp", "XCM:resolution-date", "XCM:resolving-activity")));
        commandSpec
                .addExample(new ExampleSpec(listConflictsMessages
                        .getString("ListConflicts.ListOpenConflictsForDc_ExampleTitle"),
                        "lc -s open -re /DCs/myVendor/myDC/_comp/.* /ws/myTrack/mySC/dev/inactive",
                        MessageFormat.format(listConflictsMessages
                                .getString("ListConflicts.ListOpenConflictsForDc_ExampleDescription"), "myDC",
                                "/ws/myTrack/mySC/dev/inactive")));
        // Two-line example: the first line runs listWorkspaces with a regular expression, and the
        // second runs listConflicts on the workspace held in $wsp.
        commandSpec
                .addExample(new ExampleSpec(listConflictsMessages
                        .getString("ListConflicts.ListOpenConflictsForTrack_ExampleTitle"),
                        "lw -re /ws/MYTRACK/.*\nlc -s open \"$wsp\"", MessageFormat.format(listConflictsMessages
                                .getString("ListConflicts.ListOpenConflictsForTrack_ExampleDescription"),
                                "listWorkspaces", "MYTRACK", "$wsp", "listConflicts")));

        return commandSpec;
    }
}
