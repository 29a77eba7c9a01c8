package com.sap.dtr.console;

import com.sap.dtr.console.deltav.SessionManager;
import com.sap.dtr.standin.DtrStandIn;
import com.sap.dtr.standin.Resource;

import org.junit.After;
import org.junit.Before;

/**
 * Starts the DTR stand-in in-process on a free port for each test; the console's
 * commands are run after a connect to it as the user admin.
 */
public abstract class StandInTestBase {

	protected DtrStandIn server;

	@Before
	public void startServer() throws Exception {
		SessionManager.getInstance().clear();
		server = DtrStandIn.start(0, new String[] {"admin:secret", "bob:pw"});
	}

	@After
	public void stopServer() {
		server.stop();
		SessionManager.getInstance().clear();
	}

	protected String connect() {
		return "connect localhost:" + server.getPort() + " admin secret";
	}

	/** Connects, then runs the commands separated by ";"; the first error is thrown. */
	protected String run(String script) {
		return ConsoleTestSupport.run(connect() + ";" + script);
	}

	/** Connects, then types the lines into the console; errors are printed. */
	protected String type(String input) {
		return ConsoleTestSupport.type(connect() + "\n" + input);
	}

	protected Resource lookup(String path) {
		return server.getModel().lookup(path);
	}
}
