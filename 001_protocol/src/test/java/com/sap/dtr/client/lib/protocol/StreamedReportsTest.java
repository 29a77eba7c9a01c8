/*
 * Tests the streamed reports, which hand each resource and its content to a listener instead of
 * building a multistatus. The Listener renders every resource as its status, its properties with
 * their own statuses, and its content, and stores the result under its path, so a test can compare
 * the whole map as one string. The last check shows that the changed-versions form of the
 * active-versions report answers 207 and is read like a normal report.
 */
package com.sap.dtr.client.lib.protocol;

import static org.junit.Assert.assertEquals;

import com.sap.dtr.client.lib.protocol.entities.PropertyElement;
import com.sap.dtr.client.lib.protocol.entities.ResourceElement;
import com.sap.dtr.client.lib.protocol.requests.IResourceListener;
import com.sap.dtr.client.lib.protocol.requests.dav.Depth;
import com.sap.dtr.client.lib.protocol.requests.xcm.ActiveVersionsReport;
import com.sap.dtr.client.lib.protocol.requests.xcm.ListCollectionReport;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/**
 * The streamed reports: list-collection and list-active-versions in the compact format that
 * ResContentParser reads.
 */
public class StreamedReportsTest extends StandInTestBase {

	/** Keeps each resource as "status property=value(status)... content" under its path. */
	static class Listener implements IResourceListener {
		/**
		 * A TreeMap sorts by path, so a collection comes before its members and toString is the
		 * same on every run.
		 */
		final Map seen = new TreeMap();

		public void notifyResponse(IResponse response) {
		}

		public boolean notifyResource(ResourceElement r, IResponseStream content) throws java.io.IOException {
			StringBuffer b = new StringBuffer().append(r.getStatusCode());
			for (Iterator it = r.getProperties().iterator(); it.hasNext();) {
				PropertyElement p = (PropertyElement) it.next();
				b.append(' ').append(p.getName()).append('=').append(p.getValue()).append('(').append(p.getStatusCode()).append(')');
			}
			b.append(' ');
			// Content can be null, as for the src collection; the string then ends with the space
			// added just before.
			if (content != null) {
				content.read(b, "UTF-8");
			}
			seen.put(r.getPath(), b.toString());
			return true;
		}
	}

	private final Listener listener = new Listener();

	@Test
	public void listCollectionGivesPropertiesAndContent() throws Exception {
		String ws = workspace("w");
		change(ws, "a1", "a.txt=alpha", "src/", "src/b.txt=beta");
		ListCollectionReport report = new ListCollectionReport(ws + "/src", listener);
		report.addProperty("XCM:path", XCM.NAMESPACE);
		report.addProperty("getcontentlength", "DAV:");
		report.setDepth(Depth.DEPTH_INFINITY);
		assertEquals(200, status(report));
		// The collection has no content length, so that property comes back null with status 404,
		// while b.txt has length 4 and the content "beta".
		assertEquals("{/dtr/ws/test/w/src=200 XCM:path=/src(200) getcontentlength=null(404) , "
			+ "/dtr/ws/test/w/src/b.txt=200 XCM:path=/src/b.txt(200) getcontentlength=4(200) beta}", listener.seen.toString());
		listener.seen.clear();
		ListCollectionReport plain = new ListCollectionReport(ws + "/src/b.txt", listener);
		plain.addProperty("getcontentlength", "DAV:");
		// With depth 0, only the file itself is reported.
		plain.setDepth(Depth.DEPTH_0);
		assertEquals(200, status(plain));
		assertEquals("{/dtr/ws/test/w/src/b.txt=200 getcontentlength=4(200) beta}", listener.seen.toString());
	}

	@Test
	public void activeVersionsWithContent() throws Exception {
		String ws = workspace("w");
		change(ws, "a1", "a.txt=one", "b.txt=two");
		change(ws, "a2", "a.txt=three");
		ActiveVersionsReport report = new ActiveVersionsReport(ws, 1);
		report.withContent();
		report.setResourceListener(listener);
		// The streamed form answers 200, and the listener, not the report, receives the resources.
		assertEquals(200, status(report));
		assertEquals(3, listener.seen.size());
		String a = contentOf("one");
		// Picks the entry whose content is "one", a1's version of a.txt, which shows that older
		// versions are streamed as well.
		assertEquals(true, a.contains(" XCM:path=/a.txt(200) XCM:deleted=F(200) D:status=null(404) one"));
		ActiveVersionsReport changed = new ActiveVersionsReport(ws);
		changed.applyToChangedVersionsOnly();
		// Limited to changed versions, the report answers 207 as a multistatus, and its one
		// resource is a2's current version of a.txt.
		assertEquals(207, status(changed));
		assertEquals(1, changed.countResources());
		assertEquals(lookup("/ws/test/w/a.txt").getProperty(com.sap.dtr.standin.Xml.DAV, "checked-in"),
			"<DAV:href>" + changed.getResource(0).getPath() + "</DAV:href>");
	}

	private String contentOf(String content) {
		// Returns the first match in path order, or null when no entry ends with the content.
		for (Iterator it = listener.seen.values().iterator(); it.hasNext();) {
			String s = (String) it.next();
			if (s.endsWith(" " + content)) {
				return s;
			}
		}
		return null;
	}
}
