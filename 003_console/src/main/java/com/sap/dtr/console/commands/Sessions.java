/*
 * Implements the sessions command, which lists, switches, closes, saves and loads the sessions
 * held by the SessionManager singleton. runCommand dispatches on the optional subcommand: with
 * none it lists all sessions, and use and close act on the session named in arg1. save writes all
 * sessions to a file, and load reads them back and then lists them. The val flag adds a validity
 * column to a listing, and arg1 is read as a session name or a file name depending on the
 * subcommand.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.BooleanOptionSpec;
import com.sap.dtr.cmdlinefwk.support.ListOfValues;
import com.sap.dtr.cmdlinefwk.support.ListOfValuesArgumentSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.io.ModifiableTableModel;
import com.sap.dtr.console.deltav.Connection;
import com.sap.dtr.console.deltav.Session;
import com.sap.dtr.console.deltav.SessionManager;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

public class Sessions extends JDavCommand {

	private static Messages sessionsMessages = new Messages("com.sap.dtr.console.commands.sessionsmessages");

	/**
	 * Null means the command only lists sessions.
	 */
	private String subcommand;
	/**
	 * When true, a listing calls valid() on each session and shows the result.
	 */
	private boolean val;
	// subcommand use: name of the session to use
	// subcommand close: name of the session to close
	// subcommand save: optional filename
	// subcommand load: optional filename
	private String arg1;

	public void setSubcommand(String subcommand) {
		this.subcommand = subcommand;
	}

	public void setVal(boolean val) {
		this.val = val;
	}

	public void setArg1(String value) {
		this.arg1 = value;
	}

	/**
	 * A subcommand not matched here does nothing. IOExceptions from saving or loading are wrapped
	 * in a RuntimeException.
	 */
	public void runCommand() {
		try {
			if (subcommand == null)
				listAllSessions(val);
			else {
				if (subcommand.equals("use"))
					useAnotherSession();
				else if (subcommand.equals("close"))
					closeSession();
				else if (subcommand.equals("save")) {
					// Saving is skipped with a message when no session exists, so no file is
					// written in that case.
					if (SessionManager.getInstance().getSessions().length > 0)
						saveSessions();
					else
						writer.println(sessionsMessages.getString("Sessions.NoSessionsToSave"));
				}
				else if (subcommand.equals("load")) {
					loadSessions();
					// The listing runs even when the file was missing and nothing was loaded.
					listAllSessions(val);
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds one row per session in SessionManager order. Column 0 marks the current session with
	 * ->, and columns 1 to 5 hold id, host, port, user and directory. Column 6 is added only when
	 * validity is checked.
	 */
	private void listAllSessions(boolean checkForValidity) {
		SessionManager sessionManager = SessionManager.getInstance();
		Session[] sessions = sessionManager.getSessions();
		if (sessions == null || sessions.length <= 0)
			writer.println(sessionsMessages.getString("Sessions.NoDefinedSessions"));
		else {
			ModifiableTableModel table = new ModifiableTableModel();
			table.setHeading(1, sessionsMessages.getString("Sessions.Id"))
			.setHeading(2, sessionsMessages.getString("Sessions.Host"))
			.setHeading(3, sessionsMessages.getString("Sessions.Port"))
			.setHeading(4, sessionsMessages.getString("Sessions.User"))
			.setHeading(5, sessionsMessages.getString("Sessions.Path"));
			if (checkForValidity)
				table.setHeading(6, sessionsMessages.getString("Sessions.Validity"));
			for (int i = 0; i < sessions.length; i++) {
				Session s = sessions[i];
				if (sessionManager.isCurrent(s.getID()))
					table.setValue(i, 0, "->");
				Connection c = s.getConnection();
				boolean valid = false;
				table.setValue(i, 1, s.getID())
				.setValue(i, 2, c.getHost())
				.setValue(i, 3, Integer.toString(c.getPort()))
				.setValue(i, 4, s.getUser())
				.setValue(i, 5, s.getDirectory().toString());
				if (checkForValidity) {
					try {
						// An IOException during the check shows the session as invalid instead of
						// ending the listing.
						valid = s.valid();
					} catch (IOException e) {
						valid = false;
					}
					table.setValue(i, 6, valid ? sessionsMessages.getString("Sessions.Valid")
							: sessionsMessages.getString("Sessions.Invalid"));
				}
			}
			writer.print(table);
		}
	}

	/**
	 * Makes the session named in arg1 the current one and reports its name.
	 */
	private void useAnotherSession() {
		String newSessionID = arg1;
		SessionManager sm = SessionManager.getInstance();
		sm.setCurrentSession(newSessionID);
		writer.println(MessageFormat.format(
				sessionsMessages.getString("Sessions.UsingSession"), newSessionID));
	}

	/**
	 * Removes the session named in arg1 from the SessionManager and reports its name.
	 */
	private void closeSession() {
		String sessionID = arg1;
		SessionManager sm = SessionManager.getInstance();
		sm.remove(sessionID);
		writer.println(MessageFormat.format(
				sessionsMessages.getString("Sessions.ClosedSession"), sessionID));
	}

	/**
	 * Default file name, resolved against the working directory, when save or load is given no
	 * file.
	 */
	private static final String DEFAULT_SESSIONS_FILE = ".sessions";

	private void saveSessions() throws IOException {
		String filePath = arg1;
		if (filePath == null)
			filePath = DEFAULT_SESSIONS_FILE;
		File outputFile = new File(filePath);
		// The absolute file is used because a bare name like .sessions has no parent on its own,
		// so getParentFile on it would return null. mkdirs creates any missing directories, e.g.
		// c:/sessions for c:/sessions/sessions.properties.
		outputFile.getAbsoluteFile().getParentFile().mkdirs();
		SessionManager.getInstance().saveSessions(outputFile);
		writer.println(MessageFormat.format(
				sessionsMessages.getString("Sessions.SavedSessionsTo"), 
				outputFile.getAbsolutePath()));
	}

	/**
	 * Loads only from an existing file. Otherwise it prints the absolute path that was looked for.
	 */
	private void loadSessions() throws IOException {
		String filePath = arg1;
		if (filePath == null)
			filePath = DEFAULT_SESSIONS_FILE;
		File sessionsFile = new File(filePath);
		if (!sessionsFile.exists())
			writer.println(MessageFormat.format(
					sessionsMessages.getString("Sessions.SessionFileDoesNotExist"), 
					sessionsFile.getAbsolutePath()));
		else {
			SessionManager.getInstance().loadSessions(sessionsFile);
			writer.println(MessageFormat.format(
					sessionsMessages.getString("Sessions.LoadedSessionsFrom"), 
					sessionsFile.getAbsolutePath()));
		}
	}

	/**
	 * Declares the sessions command: the subcommand argument takes one of use, close, save or
	 * load, val is a boolean option, and arg1 follows the subcommand.
	 */
	public static ICommandLineSpec getCommandLineSpec() {
		SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("sessions", Sessions.class);
		commandSpec.setShortDescription(sessionsMessages.getString("Sessions.CommandShortDescription"));
		ListOfValues subcommands = new ListOfValues();
		subcommands.add("use", sessionsMessages.getString("Sessions.Use_Description"));
		subcommands.add("close", sessionsMessages.getString("Sessions.Close_Description"));
		subcommands.add("save", sessionsMessages.getString("Sessions.Save_Description"));
		subcommands.add("load", sessionsMessages.getString("Sessions.Load_Description"));
		commandSpec.addArgument(
				new ListOfValuesArgumentSpec("subcommand", false, 
						sessionsMessages.getString("Sessions.Subcommand"),
						subcommands));
		commandSpec.addOption(new BooleanOptionSpec("val", false,
				sessionsMessages.getString("Sessions.Val_OptionDescription")));
		commandSpec.addArgument(new ArgumentSpec("arg1",false,
				sessionsMessages.getString("Sessions.Arg1_ArgumentDescription")));
		// examples
		commandSpec.addExample(new ExampleSpec(
				sessionsMessages.getString("Sessions.ListAllSessions_ExampleTitle"), 
				"sessions", 
				sessionsMessages.getString("Sessions.ListAllSessions_ExampleDescription")));
		commandSpec.addExample(new ExampleSpec(
				sessionsMessages.getString("Sessions.SwitchSession_ExampleTitle"), 
				"sessions use mySession", 
				MessageFormat.format(
						sessionsMessages.getString("Sessions.SwitchSession_ExampleDescription"),
						"mySession")));
		// The special-syntax example is a session name followed by a colon, and it alone passes
		// false to ExampleSpec.
		commandSpec.addExample(new ExampleSpec(
				sessionsMessages.getString("Sessions.SwitchSessionSpecialSyntax_ExampleTitle"), 
				"mySession:", 
				MessageFormat.format(
						sessionsMessages.getString("Sessions.SwitchSessionSpecialSyntax_ExampleDescription"),
						"mySession"), false));
		commandSpec.addExample(new ExampleSpec(
				sessionsMessages.getString("Sessions.CloseSession_ExampleTitle"), 
				"sessions close mySession", 
				MessageFormat.format(
						sessionsMessages.getString("Sessions.CloseSession_ExampleDescription"),
						"mySession")));
		commandSpec.addExample(new ExampleSpec(
				sessionsMessages.getString("Sessions.SaveSessions_ExampleTitle"), 
				"sessions save", 
				MessageFormat.format(
						sessionsMessages.getString("Sessions.SaveSessions_ExampleDescription"),
						"sessions.properties")));
		commandSpec.addExample(new ExampleSpec(
				sessionsMessages.getString("Sessions.SaveSessionsIntoDefinedFile_ExampleTitle"), 
				"sessions save c:/sessions/sessions.properties", 
				MessageFormat.format(
						sessionsMessages.getString("Sessions.SaveSessionsIntoDefinedFile_ExampleDescription"),
						"c:/sessions/sessions.properties")));
		commandSpec.addExample(new ExampleSpec(
				sessionsMessages.getString("Sessions.LoadSessions_ExampleTitle"), 
				"sessions load", 
				MessageFormat.format(
						sessionsMessages.getString("Sessions.LoadSessions_ExampleDescription"),
						"sessions.properties")));
		commandSpec.addExample(new ExampleSpec(
				sessionsMessages.getString("Sessions.LoadSessionsFromDefinedFile_ExampleTitle"), 
				"sessions load c:/sessions/sessions.properties", 
				MessageFormat.format(
						sessionsMessages.getString("Sessions.LoadSessionsFromDefinedFile_ExampleDescription"),
						"c:/sessions/sessions.properties")));
		return commandSpec;
	}
}
