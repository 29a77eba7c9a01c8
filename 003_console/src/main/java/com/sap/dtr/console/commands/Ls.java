/*
 * Lists the children of a folder on the server with a depth-1 property query and prints them as a
 * table. The target is the resource argument or, without one, the session's current directory.
 * With showDeleted, the absolute path gets a query parameter that asks the server to include
 * deleted resources. The table is sorted on one column and its second column is right-aligned.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.BooleanOptionSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.io.ITableModel;
import com.sap.dtr.console.Resource;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.commands.service.Propfinder;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.formatters.ColumnAligningTableModel;
import com.sap.dtr.console.formatters.FolderListingTableModel;
import com.sap.dtr.console.formatters.SortedTableModel;
import com.sap.dtr.console.namespace.PropertyName;
import com.sap.dtr.console.namespace.PropertyNamesList;

import java.io.IOException;

public class Ls extends JDavCommand
{
	private static Messages lsMessages = new Messages("com.sap.dtr.console.commands.lsmessages");

	/**
	 * Null when the argument is omitted, which means the current directory.
	 */
	private String resourcePath;
	private boolean showDeleted = false;

	public void setResource(String resourcePath)
	{ this.resourcePath = resourcePath; }

	public void setShowDeleted(boolean showDeleted)
	{ this.showDeleted = showDeleted; }

	public void runCommand()
		throws IOException, ResponseParsingException
	{
		Path p = null;
        if(resourcePath == null) {
            p = getSession().getDirectory();
        } else {
        	p = new Path(resourcePath);
        }                
    
        // Only this branch turns the path into an absolute one, because the query string is
        // appended to the path text, so /ws/a becomes /ws/a?showDeleted=true.
        if (showDeleted)
		{
			// ask the server to include deleted resources in the listing
			p = new Path(getSession().createAbsolutePath(p).toString() + "?showDeleted=true");
		}

		PropertyNamesList pn = new PropertyNamesList()
			.add(PropertyName.DAV_displayname)
			.add(PropertyName.DAV_getcontentlength)
			.add(PropertyName.DAV_resourcetype)
			.add(PropertyName.XCM_is_fusion)
			.add(PropertyName.XCM_deleted)
			.add(PropertyName.DAV_getlastmodified);

		// Depth "1" asks for the resource and its direct children, not deeper levels.
		Resource[] res = new Propfinder(getSession()).propfind(p, "1", pn);
		// Sorts on column 3 when deleted resources are shown and on column 2 otherwise; the same
		// flag goes to the listing model.
		ITableModel table = new SortedTableModel(
			new FolderListingTableModel(res, showDeleted), showDeleted ? 3 : 2);
		ColumnAligningTableModel align = new ColumnAligningTableModel(table);
		align.right(1);
		writer.print(align);
	}

	public static ICommandLineSpec getCommandLineSpec()
	{
		// Declares ls with the boolean flag -d and an optional positional resource argument, both
		// named after the setters above.
		SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec(
			"ls", Ls.class);
		commandSpec.setShortDescription(
			lsMessages.getString("Ls.CommandShortDescription"));
		commandSpec.setDescription(
			lsMessages.getString("Ls.CommandDescription"));
		commandSpec.addOption(new BooleanOptionSpec("showDeleted", "d", false,
			lsMessages.getString("Ls.ShowDeleted_OptionDescription")));
		commandSpec.addArgument(new ArgumentSpec("resource", false,
		    lsMessages.getString("Ls.Resource_ArgumentDescription")));
		return commandSpec;
	}
}
