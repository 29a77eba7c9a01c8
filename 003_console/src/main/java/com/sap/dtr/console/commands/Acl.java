/*
 * Implements the "acl" console command, whose one accepted subcommand, refresh, requests a server
 * path that runs an ACL refresh and prints the status text scraped from the HTML reply. The
 * framework builds the command from getCommandLineSpec, sets the subcommand through setSubcommand,
 * then calls runCommand, which dispatches on it.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.ListOfValues;
import com.sap.dtr.cmdlinefwk.support.ListOfValuesArgumentSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.console.FailOnAllResponsesAdapter;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.deltav.GetRequest;
import com.sap.dtr.console.deltav.OkResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;

public class Acl extends JDavCommand {
	private static Messages aclMessages = new Messages(
			"com.sap.dtr.console.commands.aclmessages");

	private String subcommand;

	public void setSubcommand(String subcommand) {
		this.subcommand = subcommand;
	}

	protected void runCommand() throws Exception {
		// Any value other than "refresh" is reported back to the user as an unknown subcommand.
		if (subcommand.equals("refresh")) {
			refreshAcls();
		} else {
			throw new CommandLineException(MessageFormat.format(aclMessages
					.getString("Acl.UnknownSubCommand_Exception"), subcommand));
		}
	}

	private void refreshAcls() throws IOException {
		Path path = new Path("/sysconfig/support/AclRefresh?command=Refresh");
		GetRequest request = new GetRequest(getSession(), path);
		request.execute(new FailOnAllResponsesAdapter() {
			public void process_200_Ok(OkResponse response) {
				try {
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(response.getBody()));
					String line = reader.readLine();
					while (line != null) {
						int pos1 = line.lastIndexOf("</form>");
						int pos2 = line.lastIndexOf("</font>");
						// 7 is the length of "</form>"; for "</form>Done</font>", pos1 is 0 and
						// pos2 is 11, so "Done" is printed, while a line with nothing between the
						// two tags is skipped.
						if (pos1 >= 0 && pos2 > pos1 + 7) {
							writer.println(line.substring(pos1+7, pos2));
							// Only the first matching line is printed, and returning here skips
							// the failure message below.
							return;
						} else {
							line = reader.readLine();
						}
					}
					// Reached only when no line of the response had text between the two tags.
					writer.println(aclMessages
							.getString("Acl.RefreshingAclsFailed"));
				} catch (IOException e) {
					// The read failure is rethrown unchecked with the IOException kept as its
					// cause.
					throw new RuntimeException(aclMessages
							.getString("Acl.ReadingAclRefreshResponseFailed"),
							e);
				}
			}
		});
	}

	public static ICommandLineSpec getCommandLineSpec() {
		SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("acl",
				Acl.class);
		commandSpec.setShortDescription(aclMessages
				.getString("Acl.CommandShortDescription"));

		ListOfValues subcommands = new ListOfValues();
		subcommands.add("refresh", aclMessages
				.getString("Acl.Refresh_SubCommandDescription"));
		commandSpec.addArgument(new ListOfValuesArgumentSpec("subcommand",
				true, "subcommand", subcommands));

		commandSpec.addExample(new ExampleSpec(aclMessages
				.getString("Acl.RefreshAcls_ExampleTitle"),
				"acl refresh", aclMessages
						.getString("Acl.RefreshAcls_ExampleDescription")));

		return commandSpec;
	}

}
