/*
 * Replaces a server folder with a fusion that has the same content. The folder is first synced to
 * local disk, then deleted on the server in one activity, then recreated as a fusion and refilled
 * from the local copy in a second activity. With no patterns, only the given path is replaced.
 * With patterns, a Counter builds a DirectoryCounter tree from the path and the patterns, and
 * handleDirectories picks which directories to replace. The path must be set before runCommand
 * runs.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineResponseWriter;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.StringArrayOptionSpec;
import com.sap.dtr.console.FailOnAllResponsesAdapter;
import com.sap.dtr.console.IResource;
import com.sap.dtr.console.Resource;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.commands.service.Checkouter;
import com.sap.dtr.console.commands.service.Counter;
import com.sap.dtr.console.commands.service.DirectoryCounter;
import com.sap.dtr.console.commands.service.Mkfusioner;
import com.sap.dtr.console.commands.service.Syncer;
import com.sap.dtr.console.commands.values.ActivityValue;
import com.sap.dtr.console.deltav.DeleteRequest;
import com.sap.dtr.console.deltav.OkResponse;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.deltav.Session;
import com.sap.dtr.console.namespace.PropertyNamesList;
import com.sap.dtr.console.util.PutTemplate;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Command which replaces a folder on the server by a fusion with the same content.
 */
public class ReplaceByFusion extends JDavCommand {

	private static Messages replaceByFusionMessages =
		new Messages("com.sap.dtr.console.commands.replacebyfusionmessages");

	private Path path;
	/**
	 * Starts empty, and setPathRegexp appends to it, so repeated calls add up.
	 */
	private List pathRegexps = new ArrayList();

	public void setPath(String pathRoot) {
		path = new Path(pathRoot);
	}

	/**
	 * Each string is compiled here, so an invalid expression fails with a PatternSyntaxException
	 * before any server request is made.
	 */
	public void setPathRegexp(String[] pathRegexpStr) {
		for (int i = 0; i < pathRegexpStr.length; i++) {
			pathRegexps.add(Pattern.compile(pathRegexpStr[i]));
		}
	}

	public void runCommand() throws IOException, ResponseParsingException {
			
		Session session = getSession();
		// An empty list selects single-path mode, which replaces the given path directly and
		// prints no per-directory message.
		if (pathRegexps == null || pathRegexps.size() <= 0) {
			replaceByFusion(session, path, writer);
		} else {
			DirectoryCounter counts = new Counter(session).count(path, pathRegexps);
			handleDirectories(session, counts);
		}
	}

	/**
	 * A node with at least one direct child is replaced whole, and its subtree is not visited. A
	 * node with none recurses into its children. For example, if /a counts 0 and /a/b counts 3,
	 * then only /a/b is replaced.
	 */
	private void handleDirectories(Session session, DirectoryCounter counts)
		throws IOException {
		
		if (counts.getDirectChildrenCount() > 0) {
			writer.println(MessageFormat.format(replaceByFusionMessages.getString("ReplaceByFusion.Replace"), counts.getPath()));
			replaceByFusion(session, counts.getPath(), writer);
		} else {
			for (Iterator i = counts.getChildren().iterator(); i.hasNext();) {
				handleDirectories(session, (DirectoryCounter) i.next());
			}
		}
	}
	
	public static void replaceByFusion(Session session, Path path, ICommandLineResponseWriter w) throws IOException {
		// A relative path is appended to the session's current directory, so later requests get a
		// full server path.
		if (path.isRelative())
			path = session.getDirectory().append(path);

		PutTemplate putTemplate = PutTemplate.create(session);
		Syncer syncer = new Syncer(session, null, false, true);	
		Mkfusioner mkfusioner = new Mkfusioner(session);
		Checkouter checkouter = new Checkouter(session);
	
		// sync the folder to the local file system
		File syncFolderRoot = syncer.sync(path);
	
		// delete the folder on the server
		IResource act = createActivity(session);
		// The parent is checked out into the activity, and the delete targets the child under the
		// checked-out parent's path.
		Path checkedOutParent = checkouter.checkout(path.getParent(), act.getPath(), false).getPath();
		DeleteRequest delete = new DeleteRequest(session, checkedOutParent.append(path.getName()));
		// Only 200 OK is overridden here, as a no-op; every other response goes to the adapter's
		// default handling.
		delete.execute(new FailOnAllResponsesAdapter() { public void process_200_Ok(OkResponse response) { }});
		// The delete is checked in before the fusion is created. The creation then uses a new
		// activity and a fresh checkout of the parent.
		act.checkin();
	
		// create a new fusion at path and upload the content
		act = createActivity(session);
		checkedOutParent = checkouter.checkout(path.getParent(), act.getPath(), false).getPath();
		Resource fusion = mkfusioner.createFusion(checkedOutParent.append(path.getName()));
		// Uploads the synced local hierarchy into the new fusion, within the second activity,
		// before check-in.
		putTemplate.uploadHierarchy(syncFolderRoot, fusion.getPath(), false);
		act.checkin();	
	}

	public static ICommandLineSpec getCommandLineSpec() {
		SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("replaceByFusion", ReplaceByFusion.class);
		commandSpec.setShortDescription(replaceByFusionMessages.getString("ReplaceByFusion.CommandShortDescription"));
		commandSpec.setDescription(replaceByFusionMessages.getString("ReplaceByFusion.CommandDescription"));

		commandSpec.addOption(new StringArrayOptionSpec("pathRegexp", "r", false,
			replaceByFusionMessages.getString("ReplaceByFusion.PathRegexp_OptionDescription")));
		commandSpec.addArgument(new ArgumentSpec("path", true,
			replaceByFusionMessages.getString("ReplaceByFusion.Path_ArgumentDescription")));

		return commandSpec;
	}

	/**
	 * Names the activity "act_cip_" plus a unique suffix. It fetches the parent collection of that
	 * activity's full path and creates the activity inside it.
	 */
	static IResource createActivity(Session session) throws IOException {
		String activityName = "act_cip_" + getUniqueSuffix();
		Path activityPath = new Path(new ActivityValue(activityName).getFullPath());
		IResource actCollection = Resource.fetchResource(session, activityPath.getParent(), new PropertyNamesList());
		return actCollection.createActivity(activityName);
	}

}
