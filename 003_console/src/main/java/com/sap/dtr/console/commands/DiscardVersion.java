/*
 * Sends one DiscardRequest for a given version against a target inside an activity, or, with undo
 * set, removes such a discard. runCommand wraps the string fields in Path objects and reports
 * either outcome on a 204 response. The command spec registers it as "discardVersion" with alias
 * "dv" and marks it with hide().
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.BooleanOptionSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.StringOptionSpec;
import com.sap.dtr.console.FailOnAllResponsesAdapter;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.commands.options.ActivityOptionSpec;
import com.sap.dtr.console.deltav.DiscardRequest;
import com.sap.dtr.console.deltav.NoContentResponse;
import com.sap.dtr.console.deltav.ResponseParsingException;

import java.io.IOException;
import java.text.MessageFormat;

public class DiscardVersion extends JDavCommand {
    
    private static Messages discardVersionMessages = new Messages("com.sap.dtr.console.commands.discardversionmessages");
    
	/**
	 * Required version argument, used as the version path of the request and in the result
	 * message.
	 */
	private String version;
	private String activity = null;
	private String target = null;
	private String workspace = null;
	private boolean undo = false;
	
	public void setVersion(String path) {
		this.version = path;
	}

	public void setActivity(String activity) {
		this.activity = activity;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public void setWorkspace(String workspace) {
		this.workspace = workspace;
	}

	public void setUndo(boolean undo) {
		this.undo = undo;
	}
	
	protected void runCommand() throws IOException, ResponseParsingException {
		// Workspace is optional and passed as null when absent; target and activity are wrapped
		// unconditionally, which the spec covers by declaring both options as required.
		final DiscardRequest discard = new DiscardRequest(getSession(), new Path(version), 
				(workspace!=null)?new Path(workspace):null, new Path(target), 
				new Path(activity), undo);
		// Only the 204 No Content handler is overridden, and it picks the message by undo, naming
		// the version and target either way.
		discard.execute(new FailOnAllResponsesAdapter() {
			public void process_204_NoContent(NoContentResponse response) {
				if (!undo) { 
					writer.println(MessageFormat.format(discardVersionMessages.getString("DiscardVersion.Discarded"), 
					        DiscardVersion.this.version, DiscardVersion.this.target));
				} else {
					writer.println(MessageFormat.format(discardVersionMessages.getString("DiscardVersion.RemovedDiscard"),
							DiscardVersion.this.version, DiscardVersion.this.target));
				}
			}
		});
	}
	
	public static ICommandLineSpec getCommandLineSpec() {
		// The second name, "dv", is registered alongside "discardVersion".
		SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("discardVersion", "dv", DiscardVersion.class);
		commandSpec.setShortDescription(discardVersionMessages.getString("DiscardVersion.CommandShortDescription"));
		commandSpec.setDescription(discardVersionMessages.getString("DiscardVersion.CommandDescription"));
		// undo defaults to false; target and activity are declared required (true), and workspace
		// is optional (false) with short name "w".
		commandSpec.addOption(new BooleanOptionSpec("undo", false, 
		        discardVersionMessages.getString("DiscardVersion.Undo_OptionDescription")));
		commandSpec.addOption(new StringOptionSpec("target", true, 
		        discardVersionMessages.getString("DiscardVersion.Target_OptionDescription")));
		commandSpec.addOption(new ActivityOptionSpec(true, 
		        discardVersionMessages.getString("DiscardVersion.Activity_OptionDescription")));
		commandSpec.addOption(new StringOptionSpec("workspace", "w", false, 
		        discardVersionMessages.getString("DiscardVersion.Workspace_OptionDescription")));
		commandSpec.addArgument(new ArgumentSpec("version", true, 
		        discardVersionMessages.getString("DiscardVersion.Version_ArgumentDescription")));
		commandSpec.hide();
		return commandSpec;
	}

}
