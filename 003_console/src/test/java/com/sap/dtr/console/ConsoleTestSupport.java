package com.sap.dtr.console;

import com.sap.dtr.cmdlinefwk.support.io.StringCommandLineResponseWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * Drives the console the way its main method does.
 */
public class ConsoleTestSupport {

	/**
	 * Runs the commands, separated by ";", through a hosted console; the first error is thrown.
	 */
	public static String run(String script) {
		StringCommandLineResponseWriter writer = new StringCommandLineResponseWriter();
		new DTRConsoleApplication(script, ";", writer).run();
		return writer.toString();
	}

	/**
	 * Starts the console from main with the given arguments and typed input; errors are printed.
	 */
	public static String runMain(String[] args, String input) {
		InputStream oldIn = System.in;
		PrintStream oldOut = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// getBytes uses the platform's default charset.
			System.setIn(new ByteArrayInputStream(input.getBytes()));
			System.setOut(new PrintStream(out, true));
			// System.in and System.out are restored in finally even when main throws, so later
			// tests do not read or write this test's streams.
			DTRConsoleApplication.main(args);
		} finally {
			System.setIn(oldIn);
			System.setOut(oldOut);
		}
		return out.toString();
	}

	public static String type(String input) {
		return runMain(new String[0], input);
	}
}
