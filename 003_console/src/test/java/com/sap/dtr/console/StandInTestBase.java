package com.sap.dtr.console;

import com.sap.dtr.console.deltav.SessionManager;
import com.sap.dtr.standin.DtrStandIn;
import com.sap.dtr.standin.Resource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the DTR stand-in in-process on a free port for each test; the console's
 * commands are run after a connect to it as the user admin.
 */
public abstract class StandInTestBase {

	protected DtrStandIn server;

	/** A second stand-in, a second repository, once {@link #connect2()} has started it. */
	protected DtrStandIn server2;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void startServer() throws Exception {
		// SessionManager is a singleton kept across tests; clearing it makes sure no session of an
		// earlier test is current.
		SessionManager.getInstance().clear();
		// Port 0 takes a free port; users are given as name:password.
		server = DtrStandIn.start(0, new String[] {"admin:secret", "bob:pw"});
	}

	@After
	public void stopServer() {
		server.stop();
		if (server2 != null) {
			server2.stop();
		}
		// Cleared again so sessions pointing at the stopped servers do not leak into other test
		// classes.
		SessionManager.getInstance().clear();
	}

	protected String connect() {
		return "connect localhost:" + server.getPort() + " admin secret";
	}

	/** The command that connects to the second stand-in as the session dtr2; starts it the first time. */
	protected String connect2() throws IOException {
		// Started at most once per test, so later calls reuse the same repository; stopServer
		// stops it.
		server2 = server2 != null ? server2 : DtrStandIn.start(0, new String[] {"admin:secret"});
		return "connect localhost:" + server2.getPort() + " admin secret dtr2";
	}

	/** Connects, then runs the commands separated by ";"; the first error is thrown. */
	protected String run(String script) {
		return ConsoleTestSupport.run(connect() + ";" + script);
	}

	/** Connects, then types the lines into the console; errors are printed. */
	protected String type(String input) {
		return ConsoleTestSupport.type(connect() + "\n" + input);
	}

	/** Creates the workspace /ws/dir/w with a.txt ("one"), then runs the script in it. */
	protected String ws(String script) throws IOException {
		return run("mkdir /ws/dir;mcw /ws/dir/w;put -cip " + file("a.txt", "one") + " a.txt;" + script);
	}

	/** A new local file with the content, as a path for the console. */
	protected String file(String name, String content) throws IOException {
		File f = new File(tmp.getRoot(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		// Backslashes become "/" so the path reaches the console with one kind of separator on
		// every platform.
		return f.getPath().replace('\\', '/');
	}

	protected Resource lookup(String path) {
		return server.getModel().lookup(path);
	}

	/** The value of a property of the resource at the repository path, or null. */
	protected String prop(String path, String ns, String name) {
		return lookup(path).getProperty(ns, name);
	}
}
