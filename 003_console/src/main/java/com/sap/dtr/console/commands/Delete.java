/*
 * Implements the console delete command, also registered as remove, which deletes each given
 * repository resource over the session. runCommand takes the paths in order. Without the force
 * flag it sends a plain DELETE. With cip set, that DELETE is wrapped in a new activity: the parent
 * collection is checked out first and the activity is checked in afterwards. With force, the
 * resource type is read first. Workspaces are emptied through one macro request of reverts,
 * deletes and property patches before the workspace itself is deleted. Activities are reverted
 * when the server supports it, and any other resource falls back to the plain path.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.BooleanOptionSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.console.FailOnAllResponsesAdapter;
import com.sap.dtr.console.IResource;
import com.sap.dtr.console.Resource;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.commands.values.ActivityValue;
import com.sap.dtr.console.deltav.ActivityReportParameters;
import com.sap.dtr.console.deltav.ActivityReportRequest;
import com.sap.dtr.console.deltav.DeleteRequest;
import com.sap.dtr.console.deltav.ERepositoryFunctionality;
import com.sap.dtr.console.deltav.MacroOptions;
import com.sap.dtr.console.deltav.MacroRequest;
import com.sap.dtr.console.deltav.MultiStatusResponse;
import com.sap.dtr.console.deltav.NoContentResponse;
import com.sap.dtr.console.deltav.OkResponse;
import com.sap.dtr.console.deltav.ProppatchRequest;
import com.sap.dtr.console.deltav.RepositoryFunctionality;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.deltav.RevertRequest;
import com.sap.dtr.console.namespace.PropertyName;
import com.sap.dtr.console.namespace.PropertyNamesList;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

// cmd:delete
public class Delete extends JDavCommand {
	
	/**
	 * Message bundle shared by all instances; each getString result is used as a MessageFormat
	 * pattern whose placeholders are filled with paths or names.
	 */
	private static Messages deleteMessages = new Messages("com.sap.dtr.console.commands.deletemessages");
	
	// ----------------------------------
	// Option and argument properties
	// ----------------------------------
	
	private String[] resourcePaths;
	
	/**
	 * Set from the -cip / -c option; when true, delete() runs the DELETE inside a freshly created
	 * activity instead of directly on the given path.
	 */
	private boolean cip = false;
		
	/**
	 * Set from the -force / -f option; selects forceDelete for every path instead of delete.
	 */
	private boolean force = false; 
	
	// ----------------------------------
	// Result properties
	// ----------------------------------
	
	private String act;
	
	// ---------------------------------
	// Auxiliary variables
	// ---------------------------------
	
	private IResource closedPropagationLists[];
	/**
	 * Both arrays are filled from inside the anonymous report adapters in forceDeleteWorkspace,
	 * which is why they are fields rather than locals: an anonymous class cannot assign a local
	 * variable.
	 */
	private IResource openVersionSets[];
	
	
	public void setCip(boolean cip) {
		this.cip = cip;
	}
	
	public void setForce(boolean force) {
		this.force = force;
	}
	
	public void setResources(String[] resourcePaths) {
		this.resourcePaths = resourcePaths;
	}
	
	public String getAct() {
		return act;
	}
	
	/**
	 * Paths are handled one after another in argument order; an exception from any of them leaves
	 * the rest of the array unprocessed.
	 */
	protected void runCommand() throws IOException, ResponseParsingException {
		for (int i=0; i<resourcePaths.length; i++) {
			Path resourcePath = new Path(resourcePaths[i]);			
			if (!force) {
				delete(resourcePath);
			} else {
				forceDelete(resourcePath);
			}
		}
	}
	
	private void delete(Path resourcePath) throws ResponseParsingException, IOException {
		// Builds a fresh activity name per call from getUniqueSuffix; the path is computed even
		// without cip but only used when cip is set.
		String activityName = "act_cip_"+getUniqueSuffix();
		Path activityPath = new Path(new ActivityValue(activityName).getFullPath());
		
		// Check out in place if required
		if (cip) {
			IResource activity;
			Path currentFolder = getSession().getDirectory();			
			// A relative argument is resolved against the session's current directory, because the
			// parent lookup and checkout below need the full path.
			resourcePath = currentFolder.append(resourcePath);
			
			// Fetch parent resource
			IResource parentRes = Resource.fetchResource(getSession(), resourcePath.getParent(), new PropertyNamesList());
			
			// Throw an exception if the parent collection wasn't found
			if (parentRes == null) 
				throw new CommandLineException(MessageFormat.format(
											deleteMessages.getString("Delete.ParentCollectionNotFound_Exception"), 
											resourcePath.getParent().toString()
								   ));
			
			// Create activity
			IResource actCollection = Resource.fetchResource(this.getSession(), activityPath.getParent(), new PropertyNamesList());
			activity = actCollection.createActivity(activityName);
			// act is only assigned on the cip path, so getAct stays null when no activity was
			// created.
			this.act = activityPath.toString();
			writer.println(MessageFormat.format(deleteMessages.getString("Delete.CreatedActivity"), act));
			
			// Create working resource and checkout
			IResource workingResource = parentRes.checkout(activity);
			
			// Update resource path to the new working resource
			String name = resourcePath.getName();
			writer.println(MessageFormat.format(deleteMessages.getString("Delete.CreatedWorkingResource"),workingResource.getPath().toString()));
			// The parent's working resource holds the checked-out copy of the collection, so the
			// child is addressed inside it: with working resource path W and name a.txt the delete
			// targets W/a.txt.
			resourcePath = new Path(workingResource.getPath().toString()+"/"+name);			
		}
		
		// A final copy is needed because the anonymous adapter captures it, while resourcePath
		// itself may have been reassigned above.
		final Path path = resourcePath;
		// Delete resource
		DeleteRequest delete = new DeleteRequest(getSession(), resourcePath);
		// Only a 200 response is handled here and prints the Deleted message.
		delete.execute(
			new FailOnAllResponsesAdapter() {
				public void process_200_Ok(OkResponse response) {
					writer.println(MessageFormat.format(deleteMessages.getString("Delete.Deleted"), path.toString()));
				}
			}
		);		
		
		// Check in activity if necessary		
		if (cip) {
			// The activity is fetched again by path because the earlier local is scoped to the cip
			// block; the checkin must follow the DELETE so that the removal is committed with the
			// activity.
			IResource activity = Resource.fetchResource(getSession(), activityPath, new PropertyNamesList()); 			
			activity.checkin();
			writer.println(MessageFormat.format(deleteMessages.getString("Delete.CheckedIn"), activity.getPath().toString()));
		}
	}
	
	// ---------------------------------------------------------------
	// Forcibly deletes the specified resource
	// (calls forceDeleteActivity or forceDeleteWorkspace if necessary)
	// ---------------------------------------------------------------	
	private void forceDelete(Path resourcePath) throws ResponseParsingException, IOException {
		// Only the resource type is requested, since that is all isWorkspace and isActivity need
		// to classify the resource; a null fetch result means the path does not exist and ends in
		// a CommandLineException.
		PropertyNamesList pnl = new PropertyNamesList();
		pnl.add(PropertyName.XCM_resource_type);
		IResource resource = Resource.fetchResource(getSession(), resourcePath, pnl);
		if (resource != null) {
			if (resource.isWorkspace()) {
				forceDeleteWorkspace(resourcePath);
			} else if (resource.isActivity()) {
				forceDeleteActivity(resourcePath);
			} else {
				delete(resourcePath);
			}
		} else
			throw new CommandLineException(MessageFormat.format(
										deleteMessages.getString("Delete.ResourceNotFound_Exception"), 
										resourcePath.toString()
						 ));
	}
	
	// -----------------------------------------------------
	// Forcibly deletes an activity
	// -----------------------------------------------------
	private void forceDeleteActivity(Path resourcePath) throws ResponseParsingException, IOException {
		// if the REVERT functionality is supported, then run the respective command
		if (RepositoryFunctionality.supportsFunctionality(getSession(), ERepositoryFunctionality.REVERT)) {
			// The revert runs as a separate console command whose text comes from the message
			// bundle with the path filled in; the plain delete follows in either case.
			application.runCommand(MessageFormat.format(
									deleteMessages.getString("Delete.Revert"), 
									resourcePath.toString()
								   ));
		}
		// delete the activity
		delete(resourcePath);
	}
	
	// -----------------------------------------------------
	// Forcibly deletes a workspace	
	// -----------------------------------------------------	
	private void forceDeleteWorkspace(Path resourcePath) throws ResponseParsingException, IOException {
		// Checked once and reused: it decides whether the open-activity report asks for checkout
		// sets and how each open activity is undone.
		boolean revertSupported = RepositoryFunctionality.supportsFunctionality(getSession(), ERepositoryFunctionality.REVERT);
		
		// Generate report retrieving activities about a specific workspace 
		// that are closed, with resource type and materialized state
		ActivityReportParameters params = new ActivityReportParameters();
		// First report: closed version sets of this workspace, with type and materialized state,
		// so that unmaterialized propagation lists can be found later.
		params.addWorkspace(resourcePath);
		params.setVersionSetState("closed");
		PropertyNamesList pnl = new PropertyNamesList();
		pnl.add(PropertyName.XCM_resource_type);
		pnl.add(PropertyName.XCM_materialized);
		
		ActivityReportRequest activityRep = new ActivityReportRequest(getSession(), params, pnl, null, null, -1, -1, -1, false, true, true, false, null);
		activityRep.execute(
			new FailOnAllResponsesAdapter() {
				public void process_207_MultiStatus(MultiStatusResponse response) {
					// closed version sets to be materialized 
					closedPropagationLists = response.getResources();
				}
			}
		);
		params = new ActivityReportParameters();
		params.addWorkspace(resourcePath);
		params.setVersionSetState("open");
		pnl = new PropertyNamesList();
		pnl.add(PropertyName.XCM_resource_type);
		// The checkout set is only needed without REVERT, because each checked-out resource then
		// has to be deleted one by one.
		if (!revertSupported)
			pnl.add(PropertyName.DAV_activity_checkout_set);
		activityRep = new ActivityReportRequest(getSession(), params, pnl, null, null, -1, -1, -1, false, false, true, false, null);
		activityRep.execute(
			new FailOnAllResponsesAdapter() {
				public void process_207_MultiStatus(MultiStatusResponse response) {
					// open version sets to be reverted
					openVersionSets = response.getResources();
				}
			}
		);
		
		// The macro is built only when either report returned entries; an empty workspace is
		// removed with a plain delete.
		if ((openVersionSets!=null && openVersionSets.length>0) || (closedPropagationLists!=null && closedPropagationLists.length>0)) {
			// Requests added to the macro are grouped by startTransaction, whose adapter prints
			// one message per group on 200, while each single request uses
			// EmptyOkResponseProcessor so its own 200 or 204 stays silent; nothing is sent until
			// execute.
			MacroRequest macro = new MacroRequest(getSession(), new MacroOptions());
			
			// Revert and delete activities
			for (int i=0; openVersionSets!=null && i<openVersionSets.length; i++) {
				final IResource openVersionSet = openVersionSets[i];
				// An open propagation list is closed by patching its version-set state to closed
				// rather than reverted and deleted.
				if (openVersionSet.isPropagationList()) {
					macro.startTransaction(
						new FailOnAllResponsesAdapter() {
							public void process_200_Ok(OkResponse response) {
								writer.println(MessageFormat.format(
															deleteMessages.getString("Delete.ClosedPropagationList"), 
															openVersionSet.getPath().toString()
													));
							}
						}
					);				
					
					Map propertySettings = new HashMap();
					propertySettings.put(PropertyName.XCM_version_set_state, "closed");
					ProppatchRequest proppatchRequest = new ProppatchRequest(getSession(), openVersionSet.getPath(), propertySettings, null);
					macro.add(proppatchRequest, new EmptyOkResponseProcessor());					
					
				} else {
					macro.startTransaction(
						new FailOnAllResponsesAdapter() {
							public void process_200_Ok(OkResponse response) {
								writer.println(MessageFormat.format(
										deleteMessages.getString("Delete.RevertedAndDeletedActivity"), 
										openVersionSet.getPath().toString()
								));
							}
						}
					);
					
					// With REVERT one request undoes the activity; otherwise every resource in its
					// checkout set gets its own DELETE, read here from the property the second
					// report supplied.
					if (revertSupported) {
						// if the REVERT functionality is supported, then run the respective command
						RevertRequest revertRequest = new RevertRequest(getSession(), openVersionSet.getPath(), null);
						macro.add(revertRequest, new EmptyOkResponseProcessor());
						
					} else {					
						// delete all resources checked out in the activity
						IResource[] checkedOutResources = openVersionSet.getProperty(PropertyName.DAV_activity_checkout_set).getValueAsResources(getSession(), new PropertyNamesList());
						for (int j=0; j<checkedOutResources.length; j++) {
							DeleteRequest deleteRequest = new DeleteRequest(getSession(), checkedOutResources[j].getPath());
							macro.add(deleteRequest, new EmptyOkResponseProcessor());
						}						
					}	
					
					// delete the activity
					DeleteRequest deleteRequest = new DeleteRequest(getSession(), openVersionSet.getPath());
					// The activity itself is deleted last in its transaction, after its changes
					// are reverted or removed.
					macro.add(deleteRequest, new EmptyOkResponseProcessor());
				}
			}
			
			// Materialize closed propagation lists that are not yet materialized
			if (closedPropagationLists != null) {
				for (int i=0; i<closedPropagationLists.length; i++) {
					final IResource propagationList = closedPropagationLists[i];
					// Only closed propagation lists that are not yet materialized are patched,
					// setting materialized to T.
					if (propagationList.isPropagationList() && !propagationList.isMaterialized()) {					
						macro.startTransaction(
								new FailOnAllResponsesAdapter() {
									public void process_200_Ok(OkResponse response) {
										writer.println(MessageFormat.format(
																deleteMessages.getString("Delete.MaterializedPropagationList"), 
																propagationList.getPath().toString()
											   ));
									}
								}
							);
							
							Map propertySettings = new HashMap();
							propertySettings.put(PropertyName.XCM_materialized, "T");
							ProppatchRequest proppatchRequest = new ProppatchRequest(getSession(), propagationList.getPath(), propertySettings, null);
							macro.add(proppatchRequest, new EmptyOkResponseProcessor());						
					}				
				}
			}
			
			// Delete the workspace
			macro.startTransaction(
				new FailOnAllResponsesAdapter() {
					public void process_200_Ok(OkResponse response) {
						writer.println(MessageFormat.format(
												deleteMessages.getString("Delete.DeletedWorkspace"), 
												resourcePath.toString()
									   ));
					}
				}
			);
			// The workspace DELETE is the final transaction, so it is queued after all cleanup of
			// its activities and propagation lists.
			DeleteRequest deleteRequest = new DeleteRequest(getSession(), resourcePath);
			macro.add(deleteRequest, new EmptyOkResponseProcessor());
			
			// Sends every queued transaction in one macro request; the per-transaction messages
			// are printed from the responses.
			macro.execute();
		} else {
			delete(resourcePath);
		}
	}
	
	// --------------------------------------------------------------------------------
	// Prints nothing for 200 and 204 responses
	// while executing a request
	// --------------------------------------------------------------------------------
	private class EmptyOkResponseProcessor extends FailOnAllResponsesAdapter {
		/**
		 * Accepts 200 and 204 without output; any other status goes to the base adapter's
		 * handling.
		 */
		public void process_200_Ok(OkResponse response) {}
		public void process_204_NoContent(NoContentResponse response) {}
	}
	
	/**
	 * Builds the parser specification: command name and alias, the two boolean options defaulting
	 * to false, the required resources argument and usage examples.
	 */
	public static ICommandLineSpec getCommandLineSpec() {
		SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec(
				"delete", 
				"remove",
				Delete.class
		);
		commandSpec.setShortDescription(deleteMessages.getString("Delete.CommandShortDescription"));
		commandSpec.setDescription(deleteMessages.getString("Delete.CommandDescription"));
		
		commandSpec.addOption(new BooleanOptionSpec(
				"cip", 
				"c",
				false,
				deleteMessages.getString("Delete.CheckoutInPlace_OptionDescription")
		));
		commandSpec.addOption(new BooleanOptionSpec(
				"force", 
				"f", 
				false,
				deleteMessages.getString("Delete.Force_OptionDescription")
		));		
		commandSpec.addArgument(new ArgumentSpec(
				"resources", 
				true,
				deleteMessages.getString("Delete.Resources_ArgumentDescription")
		));
		// Declares that running the command updates the act variable, which is filled from getAct.
		commandSpec.updatesVariable("act");
		
		commandSpec.addExample(new ExampleSpec(
				deleteMessages.getString("Delete.DeleteActivity_ExampleTitle"), 
				"delete /act/myActivity", 
				MessageFormat.format(
						deleteMessages.getString("Delete.DeleteActivity_ExampleDescription"),
						"/act/myActivity"
				)
		));
		commandSpec.addExample(new ExampleSpec(
				deleteMessages.getString("Delete.DeleteVersionedFile_ExampleTitle"), 
				"delete -cip /ws/dir/wsp/dir/a.txt", 
				MessageFormat.format(
						deleteMessages.getString("Delete.DeleteVersionedFile_ExampleDescription"),
						"/ws/dir/wsp/dir/a.txt"
				)
		));
		commandSpec.addExample(new ExampleSpec(
				deleteMessages.getString("Delete.RevertOpenChange_ExampleTitle"), 
				"delete $wr", 
				MessageFormat.format(
						deleteMessages.getString("Delete.RevertOpenChange_ExampleDescription"),
						"$wr[0]"
				)
		));
		commandSpec.addExample(new ExampleSpec(
				deleteMessages.getString("Delete.DeleteWorkspace_ExampleTitle"), 
				"delete /ws/dir/wsp", 
				MessageFormat.format(
						deleteMessages.getString("Delete.DeleteWorkspace_ExampleDescription"),
						"/ws/dir/wsp",
						"-force"
				)
		));		
		// The last example chains two commands: the first stores the matching workspaces in $wsp,
		// which the forced delete then consumes.
		commandSpec.addExample(new ExampleSpec(
				deleteMessages.getString("Delete.ForceDeleteWorkspacesOfATrack_ExampleTitle"), 
				"lw -re /ws/mytrack/.*\n"+
				"delete -f $wsp", 
				
				MessageFormat.format(
						deleteMessages.getString("Delete.ForceDeleteWorkspacesOfATrack_ExampleDescription"),
						"mytrack",
						"listWorkspaces",
						"$wsp",
						"delete"
				)
		));
		return commandSpec;
	}
}
