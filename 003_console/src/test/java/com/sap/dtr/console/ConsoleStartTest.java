/*
 * Tests the console commands that run without any session, driving the console through
 * ConsoleTestSupport. The help test walks every command spec from DTRConsoleApplication and fails
 * on any unresolved message key or placeholder. The other tests check that session-bound commands
 * fail one by one without ending the run, that dynamic variables expand, and that help can export
 * the manual to a file.
 */
package com.sap.dtr.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.io.StringCommandLineResponseWriter;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The console's local commands, which need no server.
 */
public class ConsoleStartTest {

	@Test
	public void helpListsAndRendersEveryCommandWithRealTexts() {
		DTRConsoleApplication application = new DTRConsoleApplication(new StringCommandLineResponseWriter());
		ICommandLineSpec[] specs = application.getAllCommandLineSpecs();
		// Builds "help;help <name>;..." with one help call for each command spec.
		StringBuffer script = new StringBuffer("help");
		for (int i = 0; i < specs.length; i++) {
			script.append(";help ").append(specs[i].getName());
		}
		String out = ConsoleTestSupport.run(script.toString());
		assertTrue(out, out.contains("listActivities/la"));
		// The first help plus one per spec gives specs.length + 1 prompt lines, so the split
		// yields specs.length + 2 pieces.
		assertEquals(specs.length + 2, out.split("\n>").length);
		// "!key!" is what a Messages lookup returns for a missing key; "{n}" is a placeholder left
		// unfilled.
		Matcher missing = Pattern.compile("![\\w.]+!|\\{\\d+\\}").matcher(out);
		// find() is run first only to name the match in the message; find(0) resets the matcher
		// and decides the assertion.
		assertFalse(missing.find() ? "missing text " + missing.group() : "", missing.find(0));
	}

	@Test
	public void formatPrintsTheNewOptions() {
		String out = ConsoleTestSupport.run("format -s -h raw");
		assertTrue(out, out.contains("showStatus=true, showHeaders=true, responseFormat=raw"));
	}

	@Test
	public void sessionsWithoutSessionAndSingleActivityTrace() {
		String out = ConsoleTestSupport.run("sessions;sat on;vars -d x;sat off;vars -d y");
		String afterOn = out.substring(out.indexOf("vars -d x"));
		String[] parts = afterOn.split("vars -d y");
		// Between sat on and sat off, the vars output has a '[' in it; after sat off it must have
		// none.
		assertTrue(out, parts[0].indexOf('[') > 0);
		assertTrue(out, parts[1].indexOf('[') < 0);
	}

	@Test
	public void commandsNeedingASessionReportItAndTheConsoleGoesOn() {
		String out = ConsoleTestSupport.type("pwd\nls\ndebughttp\nvars -d after\n");
		// pwd, ls and debughttp all need a session, so three "Error: " lines appear, and vars
		// still runs after them.
		assertEquals(out, 3, out.split("Error: ").length - 1);
		assertTrue(out, out.contains("\"after\""));
	}

	@Test
	public void dynamicVariablesAreShownAndExpanded() {
		String out = ConsoleTestSupport.run("vars;exec \"echo d$date c$counter\"");
		assertTrue(out, out.contains("$dateTimeMillis"));
		assertTrue(out, out.contains("$ws"));
		// $date must expand to six digits and $counter to a number.
		assertTrue(out, out.matches("(?s).*\nd\\d{6} c\\d+\n.*"));
	}

	@Test
	public void helpExportWritesTheConsoleManual() throws Exception {
		File file = new File("target/manual.html");
		// The manual is read from target/manual.html after main returns.
		ConsoleTestSupport.runMain(new String[] {"-c", "help -x target/manual.html -t html", "-e"}, "");
		String manual = new String(Files.readAllBytes(file.toPath()));
		assertTrue(manual.contains("integrate") && manual.contains("mkactivity"));
	}
}
