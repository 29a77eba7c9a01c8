package com.sap.dtr.client.lib.protocol;

import com.sap.dtr.client.lib.protocol.entities.StringEntity;
import com.sap.dtr.client.lib.protocol.requests.RequestBase;
import com.sap.dtr.client.lib.protocol.requests.dav.MkColRequest;
import com.sap.dtr.client.lib.protocol.requests.dav.MkWorkspaceRequest;
import com.sap.dtr.client.lib.protocol.session.SessionContext;
import com.sap.dtr.standin.DtrStandIn;
import com.sap.dtr.standin.Resource;

import org.junit.After;
import org.junit.Before;

/**
 * Starts the DTR stand-in in-process on a free port for each test, and opens a library
 * Connection to it as Administrator.
 */
public abstract class StandInTestBase {

	protected DtrStandIn server;

	protected Connection conn;

	@Before
	public void startServer() throws Exception {
		server = DtrStandIn.start(0, new String[] {"Administrator:abc"});
		conn = connect("abc");
	}

	@After
	public void stopServer() {
		conn.close();
		server.stop();
	}

	protected Connection connect(String password) {
		return new Connection("localhost", server.getPort(), new SessionContext("Administrator", password));
	}

	/** Performs the request and returns the status of its response. */
	protected int status(IRequest request) throws Exception {
		return ((RequestBase) request).perform(conn).getStatus();
	}

	/** Makes the folder /ws/test, enables it for workspaces, and the workspace /ws/test/&lt;name&gt; in it. */
	protected String workspace(String name) throws Exception {
		if (lookup("/ws/test") == null) {
			status(new MkColRequest("/dtr/ws/test"));
			StringEntity body = new StringEntity("text/xml", "UTF-8");
			body.append("<propertyupdate xmlns=\"DAV:\" xmlns:XCM=\"" + XCM.NAMESPACE + "\"><set><prop>"
				+ "<XCM:workspace-enabled>T</XCM:workspace-enabled></prop></set></propertyupdate>");
			status(new RequestBase("PROPPATCH", "/dtr/ws/test", body));
		}
		status(new MkWorkspaceRequest("/dtr/ws/test/" + name));
		return "/dtr/ws/test/" + name;
	}

	protected Resource lookup(String path) {
		return server.getModel().lookup(path);
	}
}
