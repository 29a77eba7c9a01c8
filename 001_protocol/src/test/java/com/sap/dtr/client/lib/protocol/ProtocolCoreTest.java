/*
 * Sends single requests over a Connection, as a caller of the library would, and checks each
 * status together with the resources the server holds afterwards, read through lookup. The tests
 * cover authentication, collections and files, checkout and checkin of versions, and how
 * multistatus and error bodies are parsed into entities. One test runs its own socket server,
 * which sends a fixed chunked HTTP response, to check that the response stream joins the chunks.
 * file() writes the given text to a new file in the TemporaryFolder rule's directory, so each test
 * gets fresh files.
 */
package com.sap.dtr.client.lib.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sap.dtr.client.lib.protocol.entities.ErrorEntity;
import com.sap.dtr.client.lib.protocol.entities.FileEntity;
import com.sap.dtr.client.lib.protocol.entities.PropertyElement;
import com.sap.dtr.client.lib.protocol.entities.ResourceElement;
import com.sap.dtr.client.lib.protocol.requests.RequestBase;
import com.sap.dtr.client.lib.protocol.requests.dav.CheckinRequest;
import com.sap.dtr.client.lib.protocol.requests.dav.CheckoutRequest;
import com.sap.dtr.client.lib.protocol.requests.dav.DeleteRequest;
import com.sap.dtr.client.lib.protocol.requests.dav.ExpandPropertyReport;
import com.sap.dtr.client.lib.protocol.requests.dav.MkActivityRequest;
import com.sap.dtr.client.lib.protocol.requests.dav.MkColRequest;
import com.sap.dtr.client.lib.protocol.requests.http.HeadRequest;
import com.sap.dtr.client.lib.protocol.requests.http.PutRequest;
import com.sap.dtr.standin.Resource;

import java.io.File;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The protocol core against the stand-in, as a caller of the library uses it: connection,
 * resources, versioning, and how responses are read.
 */
public class ProtocolCoreTest extends StandInTestBase {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected FileEntity file(String content) throws Exception {
		File f = tmp.newFile();
		// The text is written as UTF-8 bytes, so "hello" becomes 5 bytes, which is the content
		// length HEAD reports below.
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return new FileEntity(f, "text/plain");
	}

	@Test
	public void connectionWithSessionAndWrongPassword() throws Exception {
		assertEquals(200, status(new HeadRequest("/dtr/")));
		Connection wrong = connect("nope");
		IResponse r = new HeadRequest("/dtr/").perform(wrong);
		// The connection is closed right after the request; the status and headers are read from
		// the response afterwards.
		wrong.close();
		assertEquals(401, r.getStatus());
		assertEquals("Basic realm=\"DTR\"", r.getHeaderValue("WWW-Authenticate"));
	}

	@Test
	public void mkcolPutHeadDelete() throws Exception {
		assertEquals(201, status(new MkColRequest("/dtr/docs")));
		assertEquals(201, status(new PutRequest("/dtr/docs/a.txt", file("hello"))));
		assertEquals("hello", lookup("/docs/a.txt").getContentAsString());
		IResponse head = new HeadRequest("/dtr/docs/a.txt").perform(conn);
		assertEquals(200, head.getStatus());
		assertEquals(5, head.getContentLength());
		assertEquals(200, status(new DeleteRequest("/dtr/docs/a.txt")));
		assertNull(lookup("/docs/a.txt"));
		assertEquals(404, status(new HeadRequest("/dtr/docs/a.txt")));
	}

	@Test
	public void checkoutPutCheckin() throws Exception {
		String ws = workspace("w");
		assertEquals(201, status(new MkActivityRequest("/dtr/act/a1")));
		CheckoutRequest co = new CheckoutRequest(ws, "/dtr/act/a1", true);
		assertEquals(201, status(co));
		String working = co.getWorkingResource();
		// The first working resource created is expected at the path "/dtr/wr/1".
		assertEquals("/dtr/wr/1", working);
		// The PUT goes into the working resource, so a.txt becomes part of activity a1 and reaches
		// the workspace only through the checkin.
		assertEquals(201, status(new PutRequest(working + "/a.txt", file("one"))));
		CheckinRequest ci = new CheckinRequest("/dtr/act/a1");
		assertEquals(207, status(ci));
		Iterator it = ci.getResources();
		ResourceElement r = (ResourceElement) it.next();
		// The checkin reports exactly one resource, the path of a.txt in the workspace, and its
		// first property is DAV:checked-in, pointing at a version under /dtr/vh/.
		assertEquals(ws + "/a.txt", r.getPath());
		assertEquals(false, it.hasNext());
		PropertyElement checkedIn = (PropertyElement) r.getProperties().get(0);
		assertEquals("DAV:checked-in", checkedIn.getName());
		assertTrue(checkedIn.getValue().startsWith("<DAV:href>/dtr/vh/"));
		Resource vcr = lookup("/ws/test/w/a.txt");
		assertEquals("one", vcr.getContentAsString());
		// After the checkin the activity itself is in the closed state.
		assertEquals("closed", lookup("/act/a1").getProperty(com.sap.dtr.standin.Xml.XCM, "version-set-state"));
	}

	@Test
	public void mkWorkspace() throws Exception {
		workspace("w");
		assertEquals(Resource.Kind.WORKSPACE, lookup("/ws/test/w").getKind());
		// A MKCOL on the path of an existing workspace gives 409.
		assertEquals(409, status(new MkColRequest("/dtr/ws/test/w")));
	}

	// ---------------------------------------------------------------- rules

	@Test
	public void chunkedResponseIsJoined() throws Exception {
		// Port 0 lets the system choose a free port, which the client reads back with
		// getLocalPort.
		final ServerSocket ss = new ServerSocket(0);
		Thread t = new Thread() {
			public void run() {
				try (Socket s = ss.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
					// The request head ends at the first empty line; only after it does the server
					// write its response.
					while (in.readLine().length() > 0) {
						// the request head
					}
					OutputStream out = s.getOutputStream();
					// There are two chunks, of 5 and 7 bytes; the extension ";x=y" on the second
					// chunk has to be ignored. The zero-size chunk and the empty line after it end
					// the body, so the joined result is the 12 characters "hello, world".
					out.write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\nContent-Type: text/plain\r\n\r\n"
						+ "5\r\nhello\r\n7;x=y\r\n, world\r\n0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
					out.flush();
				} catch (Exception e) {
					// the test fails on the client side
				}
			}
		};
		t.start();
		Connection local = new Connection("localhost", ss.getLocalPort(), null);
		IResponse r = new RequestBase("GET", "/x").perform(local);
		StringBuffer body = new StringBuffer();
		// read(StringBuffer, String) decodes the whole joined body with the given charset and
		// appends it.
		r.getContent().read(body, "US-ASCII");
		assertEquals("hello, world", body.toString());
		local.close();
		ss.close();
	}

	@Test
	public void multiStatusIsParsedIntoResourcesAndProperties() throws Exception {
		workspace("w");
		ExpandPropertyReport report = new ExpandPropertyReport("/dtr/ws/test/w");
		report.addSelectProperty("displayname", "DAV:");
		// The second property does not exist, so the multistatus reports it with 404 next to the
		// 200 for displayname, and both keep the order in which they were asked for.
		report.addSelectProperty("no-such-property", "DAV:");
		assertEquals(207, status(report));
		ResourceElement r = report.getResource(0);
		assertEquals("/dtr/ws/test/w", r.getPath());
		PropertyElement name = (PropertyElement) r.getProperties().get(0);
		PropertyElement missing = (PropertyElement) r.getProperties().get(1);
		assertEquals("w", name.getValue());
		assertEquals(200, name.getStatusCode());
		assertEquals("DAV:no-such-property", missing.getName());
		assertEquals(404, missing.getStatusCode());
	}

	@Test
	public void errorBodyIsParsedByErrorEntity() throws Exception {
		MkColRequest mkcol = new MkColRequest("/dtr/ws");
		assertEquals(409, status(mkcol));
		// MKCOL on the existing collection /dtr/ws gives 409, and the condition comes from the
		// error body.
		assertEquals("name-conflict", ((ErrorEntity) mkcol.getResponseEntity()).getCondition());
	}
}
