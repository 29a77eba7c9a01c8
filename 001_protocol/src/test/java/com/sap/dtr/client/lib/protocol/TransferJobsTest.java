/*
 * Tests the transfer of an activity between two repositories. After the export on the first
 * server, useSecond moves server and conn into first and firstConn and starts a new server, so
 * every later call to status, workspace or lookup from StandInTestBase goes to the second
 * repository. The exported bytes come from the response body and are written to a temporary file
 * that serves as the IMPORT body. The base class stops the second server after each test, and
 * stopFirst stops the first.
 */
package com.sap.dtr.client.lib.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.dtr.client.lib.protocol.entities.FileEntity;
import com.sap.dtr.client.lib.protocol.entities.MultiStatusEntity;
import com.sap.dtr.client.lib.protocol.entities.StringEntity;
import com.sap.dtr.client.lib.protocol.requests.RequestBase;
import com.sap.dtr.client.lib.protocol.requests.XMLRequest;
import com.sap.dtr.client.lib.protocol.requests.http.PutRequest;
import com.sap.dtr.client.lib.protocol.requests.xcm.ExportRequest;
import com.sap.dtr.client.lib.protocol.requests.xcm.ExportRequest2;
import com.sap.dtr.client.lib.protocol.requests.xcm.ImportRequest;
import com.sap.dtr.client.lib.protocol.requests.xcm.IntegrateRequest;
import com.sap.dtr.standin.DtrStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * EXPORT of a closed activity from one repository and its IMPORT into a second one (a stand-in
 * of its own), in one piece and in segments; the imported activity is then integrated there.
 */
public class TransferJobsTest extends StandInTestBase {

	/**
	 * JUnit deletes the files made through this folder after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DtrStandIn first;

	private Connection firstConn;

	/** From now on requests and lookups go to a second stand-in, a repository of its own. */
	private void useSecond() throws Exception {
		// The current server and connection must be saved before they are replaced, or the first
		// one could no longer be stopped.
		first = server;
		firstConn = conn;
		server = DtrStandIn.start(0, new String[] {"Administrator:abc"});
		conn = connect("abc");
	}

	@After
	public void stopFirst() {
		// first is still null when the test never called useSecond.
		if (first != null) {
			firstConn.close();
			first.stop();
		}
	}

	/** The bytes as a file, for a request body. */
	private FileEntity file(byte[] bytes) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), bytes);
		// The file is written in full before the entity is built on it.
		return new FileEntity(f, "application/octet-stream");
	}

	/** The body of the performed request's response. */
	private static byte[] body(RequestBase request) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		request.getResponse().getContent().read(out);
		return out.toByteArray();
	}

	/** The hrefs of the members of the collection (PROPFIND with Depth 1, which lists the collection first). */
	private List<String> members(String href) throws Exception {
		StringEntity body = new StringEntity("text/xml", "UTF-8");
		body.append("<propfind xmlns=\"DAV:\"><prop><displayname/></prop></propfind>");
		XMLRequest propfind = new XMLRequest("PROPFIND", href, body);
		propfind.setHeader("Depth", "1");
		assertEquals(207, status(propfind));
		MultiStatusEntity found = (MultiStatusEntity) propfind.getResponseEntity();
		List<String> members = new ArrayList<String>();
		// Index 0 is the collection itself, so counting starts at 1.
		for (int i = 1; i < found.countResources(); i++) {
			members.add(found.getResource(i).getPath());
		}
		return members;
	}

	/** Integrates the imported activity a1 into a new workspace w2 and returns the content of the file there. */
	private String integrated(String file) throws Exception {
		// On the second server, workspace also creates /ws/test, because that repository has no
		// such folder yet.
		String w2 = workspace("w2");
		assertEquals(204, status(new IntegrateRequest(w2, "/dtr/act/a1")));
		return lookup("/ws/test/w2/" + file).getContentAsString();
	}

	@Test
	public void anExportIsImportedIntoASecondRepositoryAndIntegrated() throws Exception {
		change(workspace("w"), "a1", "a.txt=one");
		ExportRequest2 export = new ExportRequest2("/dtr/act/a1");
		export.includeHistory();
		assertEquals(200, status(export));
		byte[] exported = body(export);
		useSecond();
		ImportRequest imp = new ImportRequest("/dtr/", file(exported));
		assertEquals(207, status(imp));
		// The imported activity keeps its path, /dtr/act/a1, in the new repository.
		assertEquals("/dtr/act/a1", imp.getImportedURL());
		assertEquals("one", integrated("a.txt"));
	}

	@Test
	public void aSegmentedExportIsImportedInSegments() throws Exception {
		// A 100000-character file makes the export large; the test expects it to be split into
		// segments listed under the Location area.
		char[] big = new char[100000];
		Arrays.fill(big, 'x');
		change(workspace("w"), "a1", "big.txt=" + new String(big));
		ExportRequest export = new ExportRequest("/dtr/act/a1");
		export.setAllowSegmentedExport(true);
		assertEquals(200, status(export));
		String area = export.getResponse().getHeaderValue("Location");
		// The Location area ends with the value of the WORKING_PROPAGATABLE header.
		assertTrue(area, area.endsWith("/" + export.getResponse().getHeaderValue(ExportRequest.WORKING_PROPAGATABLE)));
		ByteArrayOutputStream exported = new ByteArrayOutputStream();
		// The segments are fetched in the order in which PROPFIND lists them and joined, so the
		// result depends on that order.
		for (String segment : members(area)) {
			RequestBase get = new RequestBase("GET", segment);
			assertEquals(200, status(get));
			exported.write(body(get));
		}
		byte[] bytes = exported.toByteArray();
		// ISO-8859-1 maps each byte to exactly one character, so string positions equal byte
		// positions; the first 2000 bytes are assumed to contain the versionSet element.
		String header = new String(bytes, 0, 2000, StandardCharsets.ISO_8859_1);
		// The id is taken as the 36 characters that follow `versionSet id="`, a marker of 15
		// characters.
		String id = header.substring(header.indexOf("versionSet id=\"") + 15).substring(0, 36);
		useSecond();
		ImportRequest start = new ImportRequest("/dtr/", null);
		// Announces the segment count "2" and the total byte length, and the server answers with
		// the segment URLs it created.
		start.startSegmentedImport(id, "2", Integer.toString(bytes.length));
		assertEquals(207, status(start));
		List<String> segments = members(start.getImportedURL());
		assertEquals(2, segments.size());
		// The bytes are split in two; for example, 100001 bytes give parts of 50000 and 50001
		// bytes.
		int half = bytes.length / 2;
		assertEquals(201, status(new PutRequest(segments.get(0), file(Arrays.copyOfRange(bytes, 0, half)))));
		assertEquals(201, status(new PutRequest(segments.get(1), file(Arrays.copyOfRange(bytes, half, bytes.length)))));
		ImportRequest complete = new ImportRequest("/dtr/", null);
		// Completion repeats the same id, count and length as the start.
		complete.completeSegmentedImport(id, "2", Integer.toString(bytes.length));
		assertEquals(207, status(complete));
		assertEquals("/dtr/act/a1", complete.getImportedURL());
		assertEquals(new String(big), integrated("big.txt"));
	}
}
