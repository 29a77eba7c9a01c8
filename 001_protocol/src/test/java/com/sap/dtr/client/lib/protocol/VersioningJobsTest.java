/*
 * Tests the requests that undo, resolve and pass on changes in a workspace. Before each test, file
 * creates w and checks in a.txt with the content "one" through a1. Each test drives the server
 * through the library requests and then checks its state directly in the model through lookup,
 * whose paths leave out the "/dtr" prefix.
 */
package com.sap.dtr.client.lib.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.sap.dtr.client.lib.protocol.entities.PropertyElement;
import com.sap.dtr.client.lib.protocol.requests.dav.CheckinRequest;
import com.sap.dtr.client.lib.protocol.requests.dav.CheckoutRequest;
import com.sap.dtr.client.lib.protocol.requests.dav.DeleteRequest;
import com.sap.dtr.client.lib.protocol.requests.dav.MkActivityRequest;
import com.sap.dtr.client.lib.protocol.requests.dav.UncheckoutRequest;
import com.sap.dtr.client.lib.protocol.requests.xcm.DiscardRequest;
import com.sap.dtr.client.lib.protocol.requests.xcm.IntegrateRequest;
import com.sap.dtr.client.lib.protocol.requests.xcm.RevertRequest;
import com.sap.dtr.client.lib.protocol.requests.xcm.UndeleteRequest;
import com.sap.dtr.standin.Xml;

import org.junit.Before;
import org.junit.Test;

/**
 * Undoing, resolving and passing on changes: UNCHECKOUT, REVERT, DISCARD, UNDELETE and INTEGRATE.
 */
public class VersioningJobsTest extends StandInTestBase {

	private String ws;

	@Before
	public void file() throws Exception {
		ws = workspace("w");
		change(ws, "a1", "a.txt=one");
	}

	/** Checks the path out in a new activity; returns the working resource. */
	private String checkout(String path, String activity) throws Exception {
		// A new activity is made for each checkout, so an activity name must not be used twice in
		// one test.
		status(new MkActivityRequest("/dtr/act/" + activity));
		CheckoutRequest co = new CheckoutRequest(path, "/dtr/act/" + activity, true);
		status(co);
		return co.getWorkingResource();
	}

	private String checkoutSet(String activity) {
		// The value is an empty string once nothing in the activity is checked out.
		return lookup("/act/" + activity).getProperty(Xml.DAV, "activity-checkout-set");
	}

	@Test
	public void uncheckoutAndRevert() throws Exception {
		String wr = checkout(ws + "/a.txt", "a2");
		assertEquals(200, status(new UncheckoutRequest(wr)));
		// substring(4) removes the leading "/dtr" to give the model path, assuming the working
		// resource starts with that prefix; after UNCHECKOUT, the working resource no longer
		// exists.
		assertNull(lookup(wr.substring(4)));
		assertEquals("", checkoutSet("a2"));
		checkout(ws + "/a.txt", "a3");
		assertEquals(200, status(new RevertRequest("/dtr/act/a3")));
		assertEquals("", checkoutSet("a3"));
		// REVERT empties the checkout set but leaves the activity open.
		assertEquals("open", lookup("/act/a3").getProperty(Xml.XCM, "version-set-state"));
	}

	@Test
	public void discardTheLosingSideOfACollision() throws Exception {
		String wr = checkout(ws + "/a.txt", "a2");
		change(ws, "a3", "a.txt=three");
		assertEquals(207, status(new CheckinRequest("/dtr/act/a2")));
		// Takes the bare href of the active version, which is a3's, by stripping the tags.
		String active = lookup("/ws/test/w/a.txt").getProperty(Xml.DAV, "checked-in").replaceAll("<[^>]*>", "");
		// Discarding a2's working resource in favour of the active version lets a2 be checked in
		// without changes: no resources come back, a2 is closed, and a.txt keeps "three".
		assertEquals(204, status(new DiscardRequest(wr, active, "/dtr/act/a2", ws)));
		CheckinRequest ci = new CheckinRequest("/dtr/act/a2");
		assertEquals(207, status(ci));
		assertFalse(ci.getResources().hasNext());
		assertEquals("closed", lookup("/act/a2").getProperty(Xml.XCM, "version-set-state"));
		assertEquals("three", lookup("/ws/test/w/a.txt").getContentAsString());
	}

	@Test
	public void undeleteADeletedFile() throws Exception {
		// The workspace root is checked out, so a.txt is deleted through the working folder.
		String folder = checkout(ws, "a2");
		assertEquals(200, status(new DeleteRequest(folder + "/a.txt")));
		status(new CheckinRequest("/dtr/act/a2"));
		// Once the deletion is checked in, a.txt no longer exists in the workspace, so deleting it
		// again gives 404.
		assertEquals(404, status(new DeleteRequest(ws + "/a.txt")));
		status(new MkActivityRequest("/dtr/act/a3"));
		assertEquals(201, status(new UndeleteRequest(ws + "/a.txt", "/dtr/act/a3")));
		assertEquals(207, status(new CheckinRequest("/dtr/act/a3")));
		// Undeleting a.txt in a3 brings back its last content, "one", and sets deleted to F.
		assertEquals("F", lookup("/ws/test/w/a.txt").getProperty(Xml.XCM, "deleted"));
		assertEquals("one", lookup("/ws/test/w/a.txt").getContentAsString());
	}

	@Test
	public void integrateIntoAnotherWorkspaceWithItsOptions() throws Exception {
		String w2 = workspace("w2");
		assertEquals(204, status(new IntegrateRequest(w2, "/dtr/act/a1")));
		assertEquals("one", lookup("/ws/test/w2/a.txt").getContentAsString());
		// a2 and a3 change a.txt on different sides, so integrating a2 into w2 collides.
		change(ws, "a2", "a.txt=two");
		change(w2, "a3", "a.txt=three");
		IntegrateRequest preview = new IntegrateRequest(w2, "/dtr/act/a2");
		preview.setPreviewOnly();
		assertEquals(207, status(preview));
		assertEquals("PredSucc", ((PropertyElement) preview.getResource(0).getProperties().get(0)).getValue());
		// The preview reports the collision but integrates nothing: w2's last ISN stays 2, the
		// value after a1's integration and a3.
		assertEquals("2", lookup("/ws/test/w2").getProperty(Xml.XCM, "last-isn"));
		IntegrateRequest keep = new IntegrateRequest(w2, "/dtr/act/a2");
		keep.keepActiveVersions();
		// Integrating a2 while keeping the active versions leaves w2's a.txt at "three".
		assertEquals(204, status(keep));
		assertEquals("three", lookup("/ws/test/w2/a.txt").getContentAsString());
		IntegrateRequest force = new IntegrateRequest(w2, "/dtr/act/a2");
		force.forceIntegratedVersions();
		// The same a2 can be integrated again; forcing the integrated versions makes a.txt "two".
		assertEquals(204, status(force));
		assertEquals("two", lookup("/ws/test/w2/a.txt").getContentAsString());
	}
}
