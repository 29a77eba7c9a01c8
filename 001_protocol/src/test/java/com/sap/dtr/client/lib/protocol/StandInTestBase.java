package com.sap.dtr.client.lib.protocol;

import com.sap.dtr.client.lib.protocol.entities.StringEntity;
import com.sap.dtr.client.lib.protocol.requests.RequestBase;
import com.sap.dtr.client.lib.protocol.requests.dav.CheckinRequest;
import com.sap.dtr.client.lib.protocol.requests.dav.CheckoutRequest;
import com.sap.dtr.client.lib.protocol.requests.dav.MkActivityRequest;
import com.sap.dtr.client.lib.protocol.requests.dav.MkColRequest;
import com.sap.dtr.client.lib.protocol.requests.http.PutRequest;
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
		// The connection is closed before the server it talks to is stopped.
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
		// Model paths leave out the "/dtr" prefix that request URLs carry.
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

	/**
	 * Checks the workspace root out in a new activity, writes the files ("path=content", "path/"
	 * for a folder) below it, and checks the activity in; returns the CHECKIN.
	 */
	protected CheckinRequest change(String ws, String activity, String... files) throws Exception {
		status(new MkActivityRequest("/dtr/act/" + activity));
		CheckoutRequest co = new CheckoutRequest(ws, "/dtr/act/" + activity, true);
		status(co);
		for (String f : files) {
			// The limit of 2 keeps any later '=' in the content. A folder entry like "src/" has no
			// '=', so it yields one element and must end with "/". A file entry without '=' fails
			// on pathContent[1].
			String[] pathContent = f.split("=", 2);
			// The files go below the working resource of the checked-out root, not below the
			// workspace itself.
			String path = co.getWorkingResource() + "/" + pathContent[0];
			if (path.endsWith("/")) {
				// The trailing "/" only marks a folder and is stripped from the MKCOL path.
				status(new MkColRequest(path.substring(0, path.length() - 1)));
			} else {
				StringEntity content = new StringEntity("text/plain", "UTF-8");
				content.append(pathContent[1]);
				status(new PutRequest(path, content));
			}
		}
		CheckinRequest ci = new CheckinRequest("/dtr/act/" + activity);
		status(ci);
		return ci;
	}

	protected Resource lookup(String path) {
		return server.getModel().lookup(path);
	}
}
