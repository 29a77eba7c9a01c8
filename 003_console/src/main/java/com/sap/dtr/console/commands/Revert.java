/*
 * Runs the revert command in one of two modes. By default, it sends one REVERT request for the
 * resource at the chosen depth and prints a message on 200 OK. With oneByOne, it treats the
 * argument as an activity. It checks that the activity exists, is an activity, and is in the open
 * state, then deletes each working resource in its checkout set, printing each one. The setters
 * must be called before runCommand.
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
import com.sap.dtr.console.commands.options.DepthOptionSpec;
import com.sap.dtr.console.deltav.OkResponse;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.deltav.RevertRequest;
import com.sap.dtr.console.namespace.PropertyName;
import com.sap.dtr.console.namespace.PropertyNamesList;

import java.io.IOException;
import java.text.MessageFormat;

/**
 * Implementation of the revert command.
 */
public class Revert extends JDavCommand {

	private static Messages revertMessages = new Messages("com.sap.dtr.console.commands.revertmessages");

	private String depth;
	private String resourcePath;

	/**
	 * Defaults to false, so without the option a single revert request is used.
	 */
	private boolean oneByOne = false;
	
	public void setResource(String resourcePath) {
		this.resourcePath = resourcePath;
	}

	public void setDepth(String depth) {
		this.depth = depth;
	}

	public void setOneByOne(boolean oneByOne) {
		this.oneByOne = oneByOne;
	}

	protected void runCommand() throws IOException, ResponseParsingException {
		if (!oneByOne) {
			// The depth string is passed through as given, and is null when the option was not
			// supplied.
			RevertRequest request = new RevertRequest(getSession(), new Path(resourcePath), depth);
			request.execute(new FailOnAllResponsesAdapter() {
				public void process_200_Ok(OkResponse response) {
					writer.println(MessageFormat.format(revertMessages.getString("Revert.Reverted"), resourcePath));
				}
			});
		} else {
			revertActivityOneByOne();
		}
	}

	/**
	 * All three properties are fetched in one call so the checks below need no further requests.
	 * The checks run in a fixed order: missing resource, then not an activity, then wrong state,
	 * and each failure throws before anything is deleted.
	 */
	private void revertActivityOneByOne() throws IOException {
		PropertyNamesList pnl = new PropertyNamesList();
		pnl.add(PropertyName.XCM_resource_type);
		pnl.add(PropertyName.XCM_version_set_state);
		pnl.add(PropertyName.DAV_activity_checkout_set);
		IResource activity = Resource.fetchResource(getSession(), new Path(resourcePath), pnl);

		if (activity == null) {
			throw new CommandLineException(MessageFormat.format(revertMessages.getString("Revert.ResourceNotFound_Exception"), resourcePath));
		}

		if (!activity.isActivity()) {
			throw new CommandLineException(MessageFormat.format(revertMessages.getString("Revert.NoActivity_Exception"), resourcePath));
		}

		// The comparison ignores case, so "OPEN" passes. The error message reports both the
		// expected state and the actual one.
		if (!"open".equalsIgnoreCase(activity.getProperty(PropertyName.XCM_version_set_state).getValueAsString())) {
			throw new CommandLineException(MessageFormat.format(revertMessages.getString("Revert.InvalidActivityState_Exception"), resourcePath, "open",
					activity.getProperty(PropertyName.XCM_version_set_state).getValueAsString()));
		}

		// The checkout set is turned into resources fetched with an empty property list, because
		// only their paths and deletion are needed.
		IResource[] workingResources = activity.getProperty(PropertyName.DAV_activity_checkout_set).getValueAsResources(getSession(), new PropertyNamesList());

		// Deletes run in array order. If one throws, the loop stops: earlier resources stay
		// deleted, later ones remain, and the final message is not printed. An empty set prints
		// only the final message.
		for (int i = 0; i < workingResources.length; i++) {
			workingResources[i].delete();
			writer.println(MessageFormat.format(revertMessages.getString("Revert.DeletedWorkingResources"), workingResources[i].getPath().toString()));
		}

		writer.println(MessageFormat.format(revertMessages.getString("Revert.RevertedActivity"), resourcePath));
	}

	public static ICommandLineSpec getCommandLineSpec() {
		SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("revert", Revert.class);
		commandSpec.setShortDescription(revertMessages.getString("Revert.CommandShortDescription"));
		commandSpec.setDescription(revertMessages.getString("Revert.CommandDescription"));

		commandSpec.addOption(new BooleanOptionSpec("oneByOne", "obo", false, revertMessages.getString("Revert.OneByOne_OptionDescription")));
		commandSpec.addOption(new DepthOptionSpec(false, "depth"));
		commandSpec.addArgument(new ArgumentSpec("resource", true, revertMessages.getString("Revert.Resource_ArgumentDescription")));

		// The example's description is formatted with the sample activity path and a sample user
		// name.
		commandSpec.addExample(new ExampleSpec(revertMessages.getString("Revert.RevertActivity_ExampleTitle"), "revert /act/myActivity", MessageFormat.format(revertMessages
			.getString("Revert.RevertActivity_ExampleDescription"), "/act/myActivity", "ADMINA")));

		return commandSpec;
	}

}
