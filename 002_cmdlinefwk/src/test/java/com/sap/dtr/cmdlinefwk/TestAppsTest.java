/*
 * Runs the sample applications end to end. runMain swaps System.in for the given text and
 * System.out for an in-memory buffer, runs a body, restores both streams and returns everything
 * printed. runTestCLApp, runConsole and runStartup wrap it for the test application, a bare
 * console and a console started with arguments, and each test asserts on the captured text.
 */
package com.sap.dtr.cmdlinefwk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.dtr.cmdlinefwk.testapp.TestCLApp;
import com.sap.dtr.cmdlinefwk.testapp.TestHosting;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Runs the sample programs from their main methods, with System.in and System.out redirected.
 */
public class TestAppsTest {

	/**
	 * The streams are put back in finally, so a failing run does not leave later tests reading
	 * from or writing to these buffers; the PrintStream flushes automatically, so the buffer is
	 * complete when returned.
	 */
	static String runMain(String input, Runnable main) {
		InputStream oldIn = System.in;
		PrintStream oldOut = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			System.setIn(new ByteArrayInputStream(input.getBytes()));
			System.setOut(new PrintStream(out, true));
			main.run();
		} finally {
			System.setIn(oldIn);
			System.setOut(oldOut);
		}
		return out.toString();
	}

	static String runTestCLApp(String input) {
		return runMain(input, new Runnable() {
			public void run() {
				TestCLApp.main(new String[0]);
			}
		});
	}

	/**
	 * Runs a plain interactive application over the given input; errors are printed, not thrown.
	 */
	static String runConsole(String input) {
		return runMain(input, new Runnable() {
			public void run() {
				new CommandLineApplication().run();
			}
		});
	}

	/**
	 * Input is empty, so only the arguments supply commands.
	 */
	static String runStartup(final String[] args) {
		return runMain("", new Runnable() {
			public void run() {
				new CommandLineApplication(args).run();
			}
		});
	}

	@Test
	public void dirListsFolderAndRejectsFile() throws Exception {
		// Paths are relative to the working directory; mkdirs and createNewFile return false
		// without failing when the entries remain from an earlier run.
		File dir = new File("target/dirtest");
		new File(dir, "sub").mkdirs();
		new File(dir, "a.txt").createNewFile();
		// The second command names a file, which must give the "is not a directory" message.
		String out = runTestCLApp("dir target/dirtest\ndir target/dirtest/a.txt\n");
		assertTrue(out, out.contains("Directory of target/dirtest"));
		assertTrue(out, out.contains("sub/"));
		assertTrue(out, out.contains("a.txt"));
		assertTrue(out, out.contains("\"target/dirtest/a.txt\" is not a directory"));
	}

	@Test
	public void testlistPrintsEachValue() {
		assertTrue(runTestCLApp("testlist -list a,b,c\n").contains("a\nb\nc\n"));
	}

	@Test
	public void testoptionWithAndWithoutNoPrefix() {
		// Each command's output follows a ">" prompt, and the trailing ">" is the prompt printed
		// before end of input: three commands give four prompts.
		assertEquals(">false\n>true\n>false\n>", runTestCLApp("testoption\ntestoption -quiet\ntestoption -noquiet\n"));
	}

	@Test
	public void testlovValueBadValueAndMissingOption() {
		// The three commands cover a valid value, a value outside the allowed list [v1,abc], and a
		// missing required option.
		String out = runTestCLApp("testlov -v abc\ntestlov -v xyz\ntestlov\n");
		assertTrue(out, out.contains("Value = abc"));
		assertTrue(out, out.contains("Error: The value 'xyz' is not a valid value for option 'value' Allowed values are [v1,abc]"));
		assertTrue(out, out.contains("Error: option 'value' is missing"));
	}

	@Test
	public void testargarrayWithAndWithoutArguments() {
		// Each argument is printed on its own line, and a call with none prints a fixed message.
		assertEquals(">x\ny\nz\n>No arguments given\n>", runTestCLApp("testargarray x y z\ntestargarray\n"));
	}

	@Test
	public void vscSetsVariablesThatVarsShows() {
		String out = runTestCLApp("vsc\nvars\n");
		assertTrue(out, out.contains("$folder=c:/temp"));
		// (?s) lets ".*" span lines; between the value and ">vsc" there may be only whitespace.
		assertTrue(out, out.matches("(?s).*\\$folder\\s+c:/temp\\s+>vsc.*"));
		// The $wr row shows the index [0] and a value of "wr" followed by digits.
		assertTrue(out, out.matches("(?s).*\\$wr\\s+\\[0\\]\\s+wr\\d+\\s+>vsc.*"));
	}

	@Test
	public void testHostingShowsOldThenNewValue() {
		String out = runMain("", new Runnable() {
			public void run() {
				TestHosting.main(new String[0]);
			}
		});
		assertTrue(out, out.contains("List of available commands:"));
		int abc = out.indexOf("abc");
		// "abc" must occur after position 0 and "new value" after it, so the old value is printed
		// before the new one.
		assertTrue(out, abc > 0 && out.indexOf("new value") > abc);
	}

	@Test
	public void startupRunsCommandsFromArguments() {
		String out = runStartup(new String[] {"-c", "help;vars;exec \"echo count=$#\"", "-e"});
		assertTrue(out, out.contains("List of available commands:"));
		assertTrue(out, out.contains("Source command"));
		// No positional arguments follow the options, so $# expands to 0.
		assertTrue(out, out.contains("count=0\n"));
	}

	@Test
	public void startupCommandsKeepQuotesBackslashesAndDollars() {
		// "hello" becomes $1, and the Java literal a\\\\b is a\\b on the command line, which the
		// expected output shows as a single backslash.
		String out = runStartup(new String[] {"-c", "vars -d q;vars -s q=$1;exec \"echo <$q> a\\\\b\"", "-e", "hello"});
		assertTrue(out, out.contains("<hello> a\\b\n"));
	}

	@Test
	public void startupRunsScriptWithParameter() throws Exception {
		BuiltinCommandsTest.write("target/startup.txt", "vars -d p\nvars -s p=$1\n");
		// "p1" is passed to the script as $1.
		String out = runStartup(new String[] {"-f", "target/startup.txt", "p1"});
		assertTrue(out, out.contains("The variable \"p\" was set to \"p1\"."));
	}

	@Test
	public void startupHelpShowsStartupSyntax() {
		String out = runStartup(new String[] {"-h"});
		assertTrue(out, out.contains("SYNTAX"));
		assertTrue(out, out.contains("scriptFile"));
	}
}
