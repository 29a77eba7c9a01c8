/*
 * Copies the content state of a source workspace into a target workspace, which may belong to
 * another session, up to an optional upper ISN. The command-line framework fills the fields
 * through the setters, and runCommand then calls processAndValidateInputParams to resolve sessions
 * and workspace resources. runCommand creates the target or checks that it was copied from the
 * same source, then derives the ISN range still to be copied. It builds a propagation list for
 * that range in the source repository. When the sessions differ, it moves that list to the target
 * repository through a temporary export file, then integrates it and records the new last copied
 * ISN on the target.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.StringOptionSpec;
import com.sap.dtr.console.IResource;
import com.sap.dtr.console.Resource;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.commands.service.Exporter;
import com.sap.dtr.console.commands.service.Importer;
import com.sap.dtr.console.deltav.InvalidSessionException;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.deltav.Session;
import com.sap.dtr.console.deltav.SessionManager;
import com.sap.dtr.console.namespace.Namespace;
import com.sap.dtr.console.namespace.PropertyName;
import com.sap.dtr.console.namespace.PropertyNamesList;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

public class CopyWorkspaceState extends JDavCommand 
{
	/**
	 * Resource bundle that supplies every console message and exception text used by this command.
	 */
	private static Messages copyWorkspaceStateMessages = new Messages("com.sap.dtr.console.commands.copyworkspacestatemessages");

	/**
	 * Console namespace for the two custom properties that runCommand writes on the target
	 * workspace.
	 */
	private static final Namespace consoleNS = new Namespace("http://xml.sap.com/2002/12/dtr/console", "CON");
	/**
	 * Holds the highest source ISN already integrated into the target, stored as a decimal string
	 * so that a later run can resume after it.
	 */
	public static final PropertyName lastCopiedISNPropertyName = new PropertyName(consoleNS, "lastCopiedISN");
	/**
	 * Holds the key of the source workspace, built from its path and OID, so that a later run can
	 * check that the target really derives from that source.
	 */
	public static final PropertyName copyWorkspacePropertyName = new PropertyName(consoleNS, "copyOfWorkspace");

	/**
	 * Properties fetched for the source workspace, the target workspace and the target's parent;
	 * runCommand reads the last ISN, resource id, OID and both console properties from them.
	 */
	private static final PropertyNamesList workspaceProperties = new PropertyNamesList() 
		.add(PropertyName.XCM_resource_type)
		.add(PropertyName.XCM_last_isn)
		.add(PropertyName.XCM_resourceid)
		.add(lastCopiedISNPropertyName)
		.add(copyWorkspacePropertyName)
		.add(PropertyName.XCM_oid);
		
	/**
	 * Properties fetched whenever the propagation list is looked up, in either session.
	 */
	private static final PropertyNamesList propagationlistProperties = new PropertyNamesList() 
		.add(PropertyName.XCM_resource_type)
		.add(PropertyName.XCM_creation_history);
	
	
	private String tgtWsp;
	private String srcWsp;
	/**
	 * Set by processAndValidateInputParams; tgtWspResFather is only fetched when the target
	 * workspace does not exist yet, and runCommand then creates the target under it.
	 */
	IResource srcWspRes;
	IResource tgtWspRes;
	IResource tgtWspResFather;

	/**
	 * Both sessions default to the command's current session, so without the session options the
	 * IDs compare equal in runCommand and the export/import step is skipped.
	 */
	private String targetSessionID = getSession().getID();
	private String sourceSessionID = getSession().getID();
	Session targetSession = getSession();
	Session sourceSession = getSession();

	/**
	 * Integer.MAX_VALUE means no -isn option was given; runCommand then replaces it with the
	 * source workspace's last ISN.
	 */
	int maxIsn = Integer.MAX_VALUE;

	public void setSourceWorkspace(String src) {
		srcWsp = src;
	}

	public void setTargetWorkspace(String tgt) {
		tgtWsp = tgt;
	}

	/**
	 * Integer.parseInt throws NumberFormatException when the -isn value is not a decimal integer.
	 */
	public void setIsn(String isn) {
		maxIsn = Integer.parseInt(isn);
	}

	public void setTargetSessionID(String targetSessionID) {
		this.targetSessionID = targetSessionID;
	}

	public void setSourceSessionID(String sourceSessionID) {
		this.sourceSessionID = sourceSessionID;
	}

	/**
	 * Looks up both sessions by ID and fetches the workspace resources; an unknown session ID
	 * raises InvalidSessionException, and a missing source raises ResourceNotFoundException.
	 */
	private void processAndValidateInputParams() throws ResponseParsingException, IOException {
		// get source workspace resource
		sourceSession = SessionManager.getInstance().getSession(sourceSessionID);
		if(sourceSession == null) {
			throw new InvalidSessionException(sourceSessionID, copyWorkspaceStateMessages.getString("CopyWorkspaceState.SourceSessionInvalid_Exception"));
		}
		Path srcWspPath = sourceSession.createAbsolutePath(new Path(srcWsp));
		srcWspRes = Resource.fetchResource(sourceSession, srcWspPath, workspaceProperties);
		if (srcWspRes == null) {
			throw new ResourceNotFoundException(resolveSessionRelativePath(srcWsp));
		}

		// get and check target workspace resource
		targetSession = SessionManager.getInstance().getSession(targetSessionID);
		if(targetSession == null) {
			throw new InvalidSessionException(targetSessionID, copyWorkspaceStateMessages.getString("CopyWorkspaceState.TargetSessionInvalid_Exception"));
		}
		Path tgtWspPath = targetSession.createAbsolutePath(new Path(tgtWsp));
		tgtWspRes = Resource.fetchResource(targetSession, tgtWspPath, workspaceProperties);
		// A missing target is allowed only if the parent path, reached by appending "..",
		// resolves, because runCommand creates the new workspace there.
		if(tgtWspRes == null) {
			// check if parent directory exists
			tgtWspResFather = Resource.fetchResource(targetSession, tgtWspPath.append(".."), workspaceProperties);
			if(tgtWspResFather == null) {
				throw new ResourceNotFoundException(resolveSessionRelativePath(srcWsp));
			}
		} else {
			// An existing target must be a workspace, otherwise the command stops before writing
			// anything.
			if(!tgtWspRes.isWorkspace()) {
				throw new CommandLineException(MessageFormat.format(copyWorkspaceStateMessages.getString("CopyWorkspaceState.TargetIsNotAWorksapce_Exception"),
												  	   tgtWspRes.getPath()));
			}
		}
	}

	public void runCommand() throws IOException, ResponseParsingException {
		int lastCopiedIsn = 0;

		processAndValidateInputParams();
		// Key such as "<source path>_<oid>", which is compared with the copyOfWorkspace value
		// stored on an existing target.
		String srcWorkspaceKey = srcWspRes.getPath().toString() + "_" +
								 srcWspRes.getProperty(PropertyName.XCM_oid).getValueAsString();
		
		if(tgtWspRes == null) {
			// create new target workspace
			String wspName = new Path(tgtWsp).getName();
			// The workspace is created under the parent fetched during validation, using only the
			// last segment of the target path as its name.
			tgtWspRes = tgtWspResFather.createWorkspace(wspName);
			if(tgtWspRes == null) {
				throw new ResourceNotFoundException(tgtWspResFather.getPath().append(wspName));
			}
			tgtWspRes.setProperty(copyWorkspacePropertyName, srcWorkspaceKey);
			tgtWspRes.setProperty(lastCopiedISNPropertyName, "0");
			writer.println(MessageFormat.format(copyWorkspaceStateMessages.getString("CopyWorkspaceState.CreatedTargetWorkspace"),
											  targetSession.getID() + ":" + tgtWsp.toString()));
		} else {
			// check if target workspace is really a copy of the source workspace
			writer.println(MessageFormat.format(copyWorkspaceStateMessages.getString("CopyWorkspaceState.UsingExistingWorkspaceAsTarget"),
											  targetSession.getID() + ":" + tgtWspRes.toString()));
			// An empty key lets the target be adopted and filled from ISN 1. A different key
			// prints an error and returns with no change. A matching key resumes after the stored
			// lastCopiedISN.
			String baseWorkspaceKey = tgtWspRes.getProperty(copyWorkspacePropertyName).getValueAsString();
			if( baseWorkspaceKey == null || baseWorkspaceKey.length() <= 0 ) {
				tgtWspRes.setProperty(copyWorkspacePropertyName, srcWorkspaceKey);
				tgtWspRes.setProperty(lastCopiedISNPropertyName, "0");
				lastCopiedIsn = 0;
			} else if(!baseWorkspaceKey.equals(srcWorkspaceKey)) {
				writer.println(MessageFormat.format(copyWorkspaceStateMessages.getString("CopyWorkspaceState.WrongWorkspaceBase_Error"),
									targetSession.getID() + ":" + tgtWspRes.toString(),
									baseWorkspaceKey,
									srcWorkspaceKey));
				return;
			} else {
				lastCopiedIsn = Integer.parseInt(tgtWspRes.getProperty(lastCopiedISNPropertyName).getValueAsString());
			}
		}
		
		// get last ISN and compare with optional parameter
		int lastIsnOnSrcWsp = Integer.parseInt(srcWspRes.getProperty(PropertyName.XCM_last_isn).getValueAsString());
		if( maxIsn == Integer.MAX_VALUE || maxIsn > lastIsnOnSrcWsp) {
			maxIsn = lastIsnOnSrcWsp;
		}

		// nothing to copy?
		if(maxIsn <= lastCopiedIsn) {
			writer.println(copyWorkspaceStateMessages.getString("CopyWorkspaceState.TargetWorkspaceIsUpToDate"));
			return;
		}

		// create propagation list
		Path propListPath = new Path("/prop/CopyWorkspaceStatePropList_" + srcWspRes.getProperty(PropertyName.XCM_resourceid).getValueAsString() +
									 "_" + (lastCopiedIsn+1) + "_" + maxIsn);
		writer.println(MessageFormat.format(copyWorkspaceStateMessages.getString("CopyWorkspaceState.CreatingPropagationList"),
										  propListPath, srcWspRes.getPath(), (lastCopiedIsn+1) + "-" + maxIsn));
		IResource propListRes = Resource.fetchResource(sourceSession, propListPath, propagationlistProperties);
		if(propListRes == null) {
			// The list is created in the parent folder of propListPath. The bounds passed are "0"
			// when nothing was copied yet, otherwise lastCopiedIsn+1, and maxIsn+1; for
			// lastCopiedIsn 5 and maxIsn 12 that gives "6" and "13".
			propListRes = Resource.fetchResource(sourceSession, propListPath.getParent(), new PropertyNamesList()).createPropList(propListPath.getName(),
																								srcWspRes,
																								true,
																								null,
																								null,
																								lastCopiedIsn == 0 ? "0" : Integer.toString(lastCopiedIsn+1),
																								Integer.toString(maxIsn + 1));
		}
		// The state is set on both a newly created and a reused list before it is exported or
		// integrated.
		propListRes.setProperty(PropertyName.XCM_version_set_state, "closed");
		
		File f;
		// Different session IDs mean the list exists only in the source repository, so it is
		// exported to a temporary file and imported into the target session.
		if( !targetSession.getID().equals(sourceSession.getID()) ) {
			// export/import propagation list if neccessary
			f = File.createTempFile("ConsoleCWS", "tmp");
			writer.println(MessageFormat.format(copyWorkspaceStateMessages.getString("CopyWorkspaceState.ExportingPropagationList"), f.getAbsolutePath()));
			new Exporter(sourceSession, writer, propListRes.getPath(), false, null, null, f).export();
	
			writer.println(MessageFormat.format(copyWorkspaceStateMessages.getString("CopyWorkspaceState.ImportingPropagationList"), targetSession.getID()));
			new Importer(targetSession, writer, f).doImport();

			// fetch the imported propagation list from the target repository
			propListRes = Resource.fetchResource(targetSession, propListPath, propagationlistProperties);
		}

		// integrate propagation list
		propListRes.integrate(tgtWspRes, null, null);
		tgtWspRes.setProperty(lastCopiedISNPropertyName, Integer.toString(maxIsn));
	}

	public static ICommandLineSpec getCommandLineSpec() {
		// Registers the command as "copyWorkspaceState" with the short form "cws"; the option and
		// argument names match the setters that the framework calls.
		SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("copyWorkspaceState", "cws", CopyWorkspaceState.class);
		commandSpec.setShortDescription(copyWorkspaceStateMessages.getString("CopyWorkspaceState.CommandShortDescription"));
		commandSpec.setDescription(copyWorkspaceStateMessages.getString("CopyWorkspaceState.CommandDescription"));

		commandSpec.addOption(new StringOptionSpec("sourceSessionID", "ssess", false, copyWorkspaceStateMessages.getString("CopyWorkspaceState.SourceSessionID_OptionDescription")));
		commandSpec.addOption(new StringOptionSpec("targetSessionID", "tsess", false, copyWorkspaceStateMessages.getString("CopyWorkspaceState.TargetSessionID_OptionDescription")));
		commandSpec.addOption(new StringOptionSpec("isn", false, copyWorkspaceStateMessages.getString("CopyWorkspaceState.Isn_OptionDescription")));

		commandSpec.addArgument(new ArgumentSpec("sourceWorkspace", true, copyWorkspaceStateMessages.getString("CopyWorkspaceState.SourceWorkspace_ArgumentDescription")));
		commandSpec.addArgument(new ArgumentSpec("targetWorkspace", true, copyWorkspaceStateMessages.getString("CopyWorkspaceState.TargetWorkspace_ArgumentDescription")));

		commandSpec.addExample(new ExampleSpec(copyWorkspaceStateMessages.getString("CopyWorkspaceState.CopyCurrentWorkspaceState_ExampleTitle"), 
					   "cws /ws/dir/sourcewsp /ws/dir/targetwsp",
					   MessageFormat.format(copyWorkspaceStateMessages.getString("CopyWorkspaceState.CopyCurrentWorkspaceState_ExampleDescription"), new Object[] {"/ws/dir/sourcewsp/", "/ws/dir/targetwsp"})));
		commandSpec.addExample(new ExampleSpec(copyWorkspaceStateMessages.getString("CopyWorkspaceState.CopyDefinedWorkspaceState_ExampleTitle"), 
					   "cws -isn 10 /ws/dir/sourcewsp /ws/dir/targetwsp",
					   MessageFormat.format(copyWorkspaceStateMessages.getString("CopyWorkspaceState.CopyDefinedWorkspaceState_ExampleDescription"), new Object[] {"/ws/dir/sourcewsp/", "10", "/ws/dir/targetwsp"})));
		commandSpec.addExample(new ExampleSpec(copyWorkspaceStateMessages.getString("CopyWorkspaceState.CopyCurrentWorkspaceStateToWorkspaceInAnotherRepository_ExampleTitle"), 
					   "cws -tsess dtr2 /ws/dir/sourcewsp /ws/dir/targetwsp",
					   MessageFormat.format(copyWorkspaceStateMessages.getString("CopyWorkspaceState.CopyCurrentWorkspaceStateToWorkspaceInAnotherRepository_ExampleDescription"), new Object[] {"/ws/dir/sourcewsp/", "/ws/dir/targetwsp", "dtr2"})));

		return commandSpec;
	}
}
