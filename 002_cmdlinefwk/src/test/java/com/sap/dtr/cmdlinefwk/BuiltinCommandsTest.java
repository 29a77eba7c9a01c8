/*
 * Tests the built-in commands and variable expansion. The helper run feeds one ";"-separated
 * command string to a CommandLineApplication writing into a StringCommandLineResponseWriter and
 * returns everything written, and the tests check for fragments of that text. Scripts, manuals and
 * spool files are written under target/. Some errors are checked through TestAppsTest.runConsole,
 * which reads newline-separated lines as console input.
 */
package com.sap.dtr.cmdlinefwk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sap.dtr.cmdlinefwk.support.io.StringCommandLineResponseWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The built-in commands and the variable expansion, run through a hosted
 * CommandLineApplication with a StringCommandLineResponseWriter.
 */
public class BuiltinCommandsTest {

	/**
	 * The ";" passed here separates the commands in script, so one call can run a whole sequence.
	 */
	static String run(String script) {
		StringCommandLineResponseWriter writer = new StringCommandLineResponseWriter();
		new CommandLineApplication(script, ";", writer).run();
		return writer.toString();
	}

	static File write(String path, String text) throws IOException {
		File file = new File(path);
		// Creates the missing parent folders first, so paths under target/ can be written on a
		// fresh checkout.
		file.getParentFile().mkdirs();
		FileWriter out = new FileWriter(file);
		out.write(text);
		out.close();
		return file;
	}

	static String read(File file) throws IOException {
		// Decodes with the platform's default charset, the same one FileWriter used to write.
		return new String(Files.readAllBytes(file.toPath()));
	}

	@Test
	public void helpListsCommandsAndShowsOneCommand() {
		String out = run("help;help vars;help s*");
		assertTrue(out, out.contains("List of available commands:"));
		assertTrue(out, out.contains("SYNTAX"));
		assertTrue(out, out.contains("OPTIONS"));
		assertTrue(out, out.contains("declareArray|da"));
		// The last listing header in the output belongs to "help s*", so only that command's
		// matches are checked.
		String starOut = out.substring(out.lastIndexOf("List of available commands:"));
		assertTrue(starOut, starOut.contains("script") && starOut.contains("spool") && starOut.contains("startup"));
		assertFalse(starOut, starOut.contains("vars"));
		assertTrue(run("help zz*").contains("No commands found for 'zz*'."));
	}

	@Test
	public void helpExportWritesManualForEachTemplate() throws IOException {
		String[] templates = {"html", "msword2003", "wiki"};
		for (int i = 0; i < templates.length; i++) {
			File file = new File("target/manual-" + templates[i]);
			// Writes one manual per template, and each must mention a command and an option name.
			String out = run("help -x " + file.getPath() + " -t " + templates[i]);
			assertTrue(out, out.contains("Exported the help"));
			String manual = read(file);
			assertTrue(manual, manual.contains("timing") && manual.contains("startup") && manual.contains("scriptFile"));
		}
		assertTrue(TestAppsTest.runConsole("help -x target/m -t nosuch\n").contains("Error: Help could not be exported. The specified template \"nosuch\" is not known."));
	}

	@Test
	public void scriptGetsParametersAndReportsMissingFile() throws IOException {
		// The script takes its first parameter as $1 and the parameter count as $#. Called with "a
		// b", it sets first to "a" and count to "2".
		write("target/script.txt", "# comment\nvars -d first\nvars -s first=$1\nvars -d count\nvars -s count=$#\n");
		write("target/noargs.txt", "vars -s count=$#\nvars 1\n");
		// A missing script file is reported, and the commands after it still run.
		String out = run("script target/script.txt a b;vars first;vars count;script nofile.txt;script target/noargs.txt");
		assertTrue(out, out.contains("The variable \"first\" was set to \"a\"."));
		assertTrue(out, out.contains("The variable \"count\" was set to \"2\"."));
		assertTrue(out, out.contains("Script target/script.txt ended"));
		assertTrue(out, out.contains("File 'nofile.txt' not found"));
		assertTrue(out, out.contains("The variable \"count\" was set to \"0\"."));
		// noargs.txt runs with no parameters, so count is "0" and $1 is shown as undefined.
		assertTrue(out, out.contains("$1  \t     \t<value-not-defined>"));
	}

	@Test
	public void scriptIndentsItsOutput() throws IOException {
		write("target/indent.txt", "timing on\ntiming off\n");
		String out = run("script -i target/indent.txt");
		// With -i, the script's output is indented, here by four spaces.
		assertTrue(out, out.contains("\n    Execution time reporting switched on."));
	}

	@Test
	public void spoolCopiesOutputUntilOff() throws IOException {
		File file = new File("target/spool.txt");
		// Output between spool and "spool -off" goes to the file as well. Opening a file in a
		// missing folder fails without printing the "Started spool into" message.
		String out = run("spool target/spool.txt;vars -d spooled;spool -off;vars -d notspooled;spool target/missing/spool.txt");
		assertTrue(out, out.contains("Started spool into target/spool.txt"));
		assertTrue(out, out.contains("Could not open spool file \"target/missing/spool.txt\"") && !out.contains("into target/missing"));
		String spooled = read(file);
		assertTrue(spooled, spooled.contains("Declared scalar variable \"spooled\"."));
		assertFalse(spooled, spooled.contains("notspooled"));
	}

	@Test
	public void timingOnAndOff() {
		String out = run("timing on;vars -d t;timing off;vars -d u");
		// Splitting on the marker gives one part more than there are reports, so exactly two
		// execution times were printed.
		assertEquals(2, out.split("Execution time: ").length - 1);
		assertTrue(TestAppsTest.runConsole("timing maybe\n").contains("Error: The value 'maybe' is not a valid value"));
	}

	@Test
	public void varsDeclaresSetsExplainsAndClears() {
		String out = run("vars -d s;vars -da a;vars -s s=one;vars -s a=x;vars -s a=y;vars a;vars -e;vars -clear;vars s");
		// The array is listed newest first: after x and then y are set, [0] is y and [1] is x.
		assertTrue(out, out.matches("(?s).*\\$a\\s+\\[0\\]\\s+y.*\\[1\\]\\s+x.*"));
		assertTrue(out, out.contains("Description"));
		assertTrue(out, out.contains("All variables have been cleared."));
		// After -clear, s is still listed but has no value.
		assertTrue(out, out.endsWith("<value-not-defined>\t              \n") || out.contains("$s  \t     \t<value-not-defined>"));
	}

	@Test
	public void execPrintsProcessOutput() {
		// The umlaut text checks that process output is decoded correctly; the test needs an echo
		// command on the host.
		String out = run("exec \"echo hi\";exec \"echo gr\u00fc\u00dfe\"");
		assertTrue(out, out.contains("hi\n"));
		assertTrue(out, out.contains("gr\u00fc\u00dfe\n"));
	}

	@Test
	public void exitEndsTheSequence() {
		// exit stops the sequence, so "after" is never declared.
		String out = run("vars -d before;exit;vars -d after");
		assertTrue(out, out.contains("\"before\""));
		assertFalse(out, out.contains("\"after\""));
	}

	@Test
	public void expansionFormsAndErrors() {
		// Errors do not stop the console run, as the final "goes on" shows. $x and ${x} expand the
		// same way. arr holds [0]=2 and [1]=1, so $arr[1] gives "1", and index 5 fails because the
		// length is 2. $y is declared but unset, so "vars -s y=$y" fails.
		String out = TestAppsTest.runConsole("vars -d x\nvars -s x=abc\nvars -da arr\nvars -s arr=1\nvars -s arr=2\n"
				+ "exec \"echo $x-${x}-$arr[1]\"\nexec \"echo $undefined\"\nvars -d y\nvars -s y=$y\nexec \"echo $arr[5]\"\nexec \"echo goes on\"\n");
		assertTrue(out, out.contains("abc-abc-1"));
		assertTrue(out, out.contains("Error: Variable $undefined is not defined"));
		assertTrue(out, out.contains("Error: Value for the variable $y is not set"));
		assertTrue(out, out.contains("Error: $arr[5] is not defined. The length of the $arr array is 2"));
		assertTrue(out, out.contains("goes on"));
	}
}
