/*
 * Lists workspaces on the server by sending one workspace report request and printing the returned
 * resources as a table sorted on its first column. The option setters fill a shared
 * WorkspaceReportParameters with group membership, creator and name prefix before runCommand
 * builds the request. The path regular expression is kept apart and applied on the client to the
 * returned resources. The result stays in the workspaces field, where getWsp and getAllWsp turn it
 * into sorted path strings. Both return empty results until runCommand has handled a multistatus
 * response.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.StringOptionSpec;
import com.sap.dtr.console.FailOnAllResponsesAdapter;
import com.sap.dtr.console.IResource;
import com.sap.dtr.console.Resource;
import com.sap.dtr.console.commands.options.GroupOptionSpec;
import com.sap.dtr.console.deltav.MultiStatusResponse;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.deltav.WorkspaceReportParameters;
import com.sap.dtr.console.deltav.WorkspaceReportRequest;
import com.sap.dtr.console.formatters.ResourcePropertiesTableModel;
import com.sap.dtr.console.formatters.SortedTableModel;
import com.sap.dtr.console.namespace.PropertyName;
import com.sap.dtr.console.namespace.PropertyNamesList;

import java.io.IOException;
import java.text.Collator;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

public class ListWorkspaces extends JDavCommand
{
	/**
	 * Two bundles: one holds this command's own texts, the other is shared across commands and
	 * supplies the invalid regular expression message.
	 */
	private static Messages listWorkspacesMessages = new Messages("com.sap.dtr.console.commands.listworkspacesmessages");
	private static Messages messages = new Messages("com.sap.dtr.console.commands.messages");
	
	/**
	 * Properties asked for on every workspace; the static block copies them in this order into
	 * stdProps, which every report request sends.
	 */
	private static PropertyName[] stdPropNames =
	{
		PropertyName.DAV_displayname,
		PropertyName.XCM_originator,
		PropertyName.DAV_owner,
		PropertyName.DAV_creationdate,
		PropertyName.XCM_last_isn,
		PropertyName.XCM_open_collision_count
	};
	
	private static PropertyNamesList stdProps = new PropertyNamesList();
	
	static
	{
		for (int i = 0; i < stdPropNames.length; ++i)
		{
			stdProps.add(stdPropNames[i]);
		}
	}
	
	/**
	 * Gathers the server-side filters; each setter below adds to or overwrites part of it, and
	 * runCommand passes it unchanged to the request.
	 */
	private WorkspaceReportParameters reqParams =
		new WorkspaceReportParameters();
	
	/**
	 * Applied with String.matches, so it must match the whole path: "/ws/myTrack/.*" matches
	 * "/ws/myTrack/dev", but "myTrack" alone matches nothing. Null means no filtering.
	 */
	private String pathRegEx;
    /**
     * Null until a multistatus response arrives, then holds the filtered resources read by getWsp
     * and getAllWsp.
     */
    private IResource[] workspaces = null;

	/**
	 * Takes the parsed group option as an Object and casts it to Map, so a value of any other type
	 * throws ClassCastException here.
	 */
	public void setGroupMembers(Object s)
	{
		reqParams.addGroupMembers((Map)s);
	}

	public void setNoGroupMembers(Object s)
	{
		reqParams.addNoGroupMembers((Map)s);
	}
	
	public void setUser(String s)
	{
		reqParams.setCreator(s);
	}

	public void setNamePrefix(String s)
	{
		reqParams.setNamePrefix(s);
	}

	public void setRegularExpression(String pathRegEx)
	{
		this.pathRegEx = pathRegEx;
	}

    /**
     * Joins the sorted paths with commas and no spaces, so paths a and b give "a,b"; with no
     * workspaces the result is the empty string.
     */
    public String getWsp()
    {
        String workspacesStr = "";
        String[] workspacePaths = getAllWsp();
        if (workspacePaths.length > 0)
        {
            workspacesStr = workspacePaths[0];
        
            for (int i = 1; i < workspacePaths.length; i++)
            {
                workspacesStr += ("," + workspacePaths[i]);
            }
        }
        return workspacesStr;
        
    }
    
    
    /**
     * Copies each workspace path into a new array and sorts it with a US-locale Collator, so the
     * order follows locale collation rather than raw character codes; a null field gives an empty
     * array.
     */
    public String[] getAllWsp()
    {
        String[] workspacePaths = new String[workspaces == null ? 0 : workspaces.length];
        
        for (int i = 0; ((workspaces != null) && (i < workspaces.length)); i++)
        {         
            workspacePaths[i] = workspaces[i].getPath().toString();
        }
        
        // sort output lexically
        Arrays.sort(workspacePaths, Collator.getInstance(Locale.US));
        
        return workspacePaths;
    }
    
	protected void runCommand() throws IOException, ResponseParsingException
	{
		// The request is built from the current session, the fixed property list and the collected
		// filters, and only the multistatus callback below produces output.
		WorkspaceReportRequest req =
			new WorkspaceReportRequest(getSession(), stdProps, reqParams);

		req.execute(new FailOnAllResponsesAdapter()
		{
			public void process_207_MultiStatus(MultiStatusResponse response)
			{
                // The unfiltered server list is stored first, so without a regular expression the
                // field keeps every returned workspace.
                workspaces = response.getResources();
                
                // filter the resources if a regular expression has been specified
                ArrayList visibleRes = new ArrayList();
                
                if (pathRegEx != null)
                {
                    for (int i = 0; i < workspaces.length; i++)
                    {
                        try
                        {
                            // A malformed expression shows up only here, on the first path tested,
                            // and is rethrown as a CommandLineException carrying the syntax error
                            // text; with zero returned workspaces it is never checked.
                            if (workspaces[i].getPath().toString().matches(pathRegEx))
                            {
                                visibleRes.add(workspaces[i]);
                            }
                        }
                        catch (PatternSyntaxException e)
                        {
                            throw new CommandLineException(
                                    MessageFormat.format(messages.getString("InvalidRegularExpressionException.InvalidRegularExpression_Exception"),
                                            new Object[]{e.toString()}), e);
                        }
                    }
                 
                    // Replaces the field with the matching resources only, so getAllWsp afterwards
                    // reflects the filtered set.
                    workspaces = 
                        (Resource[])visibleRes.toArray(new Resource[visibleRes.size()]);
                    
                }
                
                // An empty result, whether from the server or after filtering, prints a message
                // instead of an empty table.
                if (workspaces.length > 0)
                {
    				SortedTableModel table =
    					new SortedTableModel(new ResourcePropertiesTableModel(workspaces), 0);
    
    				writer.print(table);
                }
                else
                {
                    writer.println(listWorkspacesMessages.getString("ListWorkspaces.NoWorkspacesFound"));
                }
			}
		});
	}

	/**
	 * Declares the command under the names listWorkspaces and lw, with five optional options whose
	 * names match the setters above, and with usage examples.
	 */
	public static ICommandLineSpec getCommandLineSpec()
	{
		SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec(
			"listWorkspaces", "lw", ListWorkspaces.class);
		commandSpec.setShortDescription(
            listWorkspacesMessages.getString("ListWorkspaces.CommandShortDescription"));

		commandSpec.addOption(new GroupOptionSpec("groupMembers", "gm", false,
            listWorkspacesMessages.getString("ListWorkspaces.GroupMembers_OptionDescription")));

		commandSpec.addOption(new GroupOptionSpec("noGroupMembers", "ngm", false,
            listWorkspacesMessages.getString("ListWorkspaces.NoGroupMembers_OptionDescription")));

		commandSpec.addOption(new StringOptionSpec("user", "u", false,
            listWorkspacesMessages.getString("ListWorkspaces.User_OptionDescription")));

		commandSpec.addOption(new StringOptionSpec("namePrefix", "n", false,
            listWorkspacesMessages.getString("ListWorkspaces.NamePrefix_OptionDescription")));

        commandSpec.addOption(new StringOptionSpec("regularExpression", "re", false,
            listWorkspacesMessages.getString("ListWorkspaces.RegularExpression_OptionDescription")));

        commandSpec.updatesVariable("wsp");
        
        commandSpec.addExample(new ExampleSpec(listWorkspacesMessages.getString("ListWorkspaces.ListWorkspacesCreatedByUserWithPrefix_ExampleTitle"),
                "lw -u user -n test", 
                MessageFormat.format(listWorkspacesMessages.getString("ListWorkspaces.ListWorkspacesCreatedByUserWithPrefix_ExampleDescription"),
                        new Object[]{"user", "test"})));
        commandSpec.addExample(new ExampleSpec(listWorkspacesMessages.getString("ListWorkspaces.ListWorkspacesOfTrack_ExampleTitle"),
		                "lw -re /ws/myTrack/.*", 
                        MessageFormat.format(listWorkspacesMessages.getString("ListWorkspaces.ListWorkspacesOfTrack_ExampleDescription"),
		                        new Object[]{"myTrack"})));
        // The -ngm examples show the group option syntax as comma-separated key=value pairs, here
        // type and extState.
        commandSpec.addExample(new ExampleSpec(listWorkspacesMessages.getString("ListWorkspaces.ListWorkspacesWithActivitiesThatAreNotMemberOfVersionsetgroups_ExampleTitle"),
                        "lw -ngm type=approved",
		                MessageFormat.format(listWorkspacesMessages.getString("ListWorkspaces.ListWorkspacesWithActivitiesThatAreNotMemberOfVersionsetgroups_ExampleDescription"),
                                new Object[]{"approved"})));
        commandSpec.addExample(new ExampleSpec(listWorkspacesMessages.getString("ListWorkspaces.ListWorkspacesWithUnreleasedActivities_ExampleTitle"),
		                "lw -ngm type=CMS:changerequest,extState=20",
		                MessageFormat.format(listWorkspacesMessages.getString("ListWorkspaces.ListWorkspacesWithUnreleasedActivities_ExampleDescription"),
                                new Object[]{"CMS:changerequest", "20"})));
		return commandSpec;
	}
}
