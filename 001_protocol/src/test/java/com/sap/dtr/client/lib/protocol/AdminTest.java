/*
 * Each test builds workspaces and activities through the base class helpers, sends one or more
 * admin requests with status(...), and then checks both what the response lists and, through
 * lookup, what the server holds afterwards. Every ADMINOPERATION comes from admin(...), which
 * fixes the comment and sets the preview flag. listed() and populate() turn the propagation list
 * p1 into the contents of the versions it names, so each POPULATEPROPLIST action can be compared
 * as a string such as "[three, two]". elements() sorts the members of a version set group in the
 * same way.
 */
package com.sap.dtr.client.lib.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.sap.dtr.client.lib.protocol.requests.dav.CheckinRequest;
import com.sap.dtr.client.lib.protocol.requests.dav.CheckoutRequest;
import com.sap.dtr.client.lib.protocol.requests.dav.MkActivityRequest;
import com.sap.dtr.client.lib.protocol.requests.xcm.AdminOperationRequest;
import com.sap.dtr.client.lib.protocol.requests.xcm.MkFusionRequest;
import com.sap.dtr.client.lib.protocol.requests.xcm.MkPropagationRequest;
import com.sap.dtr.client.lib.protocol.requests.xcm.MkVSGroupRequest;
import com.sap.dtr.client.lib.protocol.requests.xcm.PopulatePropListRequest;
import com.sap.dtr.standin.Resource;
import com.sap.dtr.standin.Xml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

/**
 * Workspaces and admin: fusions, propagation lists, and ADMINOPERATION (garbage collection of
 * activities and propagation lists, closing and reopening a workspace, and deleting it), and
 * version set groups.
 */
public class AdminTest extends StandInTestBase {

	/**
	 * The preview flag decides whether the operation only reports what it would collect;
	 * gcPreviewThenGc expects a preview to leave everything in place and the real run to remove
	 * it.
	 */
	private AdminOperationRequest admin(boolean preview) {
		AdminOperationRequest admin = new AdminOperationRequest();
		admin.setPreviewOnly(preview);
		admin.setComments("test");
		return admin;
	}

	@Test
	public void gcPreviewThenGc() throws Exception {
		String ws = workspace("w");
		change(ws, "a1", "a.txt=one");
		// a2 is created but never filled, unlike a1, which change(...) fills; together with the
		// empty list p1 it is what the collection below is expected to find.
		status(new MkActivityRequest("/dtr/act/a2"));
		MkPropagationRequest empty = new MkPropagationRequest("/dtr/prop/p1");
		empty.setWorkspace(ws);
		assertEquals(201, status(empty));
		AdminOperationRequest preview = admin(true);
		preview.setResourceType(AdminOperationRequest.ResourceType.ACTIVITIES);
		preview.addResourceType(AdminOperationRequest.ResourceType.PROPAGATION_LISTS);
		assertEquals(207, status(preview));
		// The two resources may come back in either order, so their paths are compared as sets
		// rather than by index.
		assertEquals(2, preview.countResources());
		assertEquals(new HashSet(Arrays.asList(new String[] {"/dtr/act/a2", "/dtr/prop/p1"})),
				new HashSet(Arrays.asList(new String[] {preview.getResource(0).getPath(), preview.getResource(1).getPath()})));
		// The preview has reported a2 but must not have removed it.
		assertNotNull(lookup("/act/a2"));
		AdminOperationRequest gc = admin(false);
		gc.setResourceType(AdminOperationRequest.ResourceType.ACTIVITIES);
		gc.addResourceType(AdminOperationRequest.ResourceType.PROPAGATION_LISTS);
		status(gc);
		// After the real run the unused activity and the empty list are gone, while a1 is kept
		// because it carries a change.
		assertNull(lookup("/act/a2"));
		assertNull(lookup("/prop/p1"));
		assertNotNull(lookup("/act/a1"));
	}

	@Test
	public void closeReopenAndDeleteAWorkspace() throws Exception {
		String ws = workspace("w");
		status(new MkActivityRequest("/dtr/act/a1"));
		AdminOperationRequest close = admin(false);
		close.closeWorkspace(ws);
		assertEquals(207, status(close));
		assertEquals("closed", lookup("/ws/test/w").getProperty(Xml.XCM, "version-set-state"));
		// A closed workspace refuses a checkout into it with 409.
		assertEquals(409, status(new CheckoutRequest(ws, "/dtr/act/a1", true)));
		AdminOperationRequest reopen = admin(false);
		reopen.reOpenWorkspace(ws, true);
		status(reopen);
		// After the reopen the same checkout succeeds, which leaves a1 open with a working
		// resource in the workspace.
		assertEquals(201, status(new CheckoutRequest(ws, "/dtr/act/a1", true)));
		AdminOperationRequest delete = admin(false);
		delete.setWorkspaceToDelete(ws);
		status(delete);
		// The request's overall status is not checked; the refusal shows up as 409 on its first
		// resource, because the open activity a1 still uses the workspace.
		assertEquals(409, delete.getResource(0).getStatusCode());
		assertNotNull(lookup("/ws/test/w"));
		// Checking a1 in releases the workspace, so the second delete reports 200 and the
		// workspace disappears.
		status(new CheckinRequest("/dtr/act/a1"));
		AdminOperationRequest delete2 = admin(false);
		delete2.setWorkspaceToDelete(ws);
		status(delete2);
		assertEquals(200, delete2.getResource(0).getStatusCode());
		assertNull(lookup("/ws/test/w"));
	}

	/** The contents of the versions in the propagation list p1. */
	private String listed() {
		List contents = new ArrayList();
		// The version-set value is a run of href elements; splitting on every tag leaves the href
		// texts with empty strings between them, and those empty strings are skipped.
		for (String href : lookup("/prop/p1").getProperty(Xml.XCM, "version-set").split("<[^>]*>")) {
			if (href.length() > 0) {
				// substring(4) drops the leading "/dtr", for example "/dtr/vh/..." becomes
				// "/vh/...", because lookup takes paths without that prefix.
				contents.add(lookup(href.substring(4)).getContentAsString());
			}
		}
		return contents.toString();
	}

	/** POPULATEPROPLIST of p1 with one entry for the paths from ISN 1 on (REMOVE: for the versions); returns what p1 lists. */
	private String populate(PopulatePropListRequest.Action action, String... selected) throws Exception {
		PopulatePropListRequest request = new PopulatePropListRequest("/dtr/prop/p1");
		// ActionEntry is an inner class, so it is created through the request it belongs to.
		PopulatePropListRequest.ActionEntry entry = request.new ActionEntry(action);
		if (action == PopulatePropListRequest.Action.REMOVE) {
			// REMOVE takes version hrefs; the other actions take paths plus an integration
			// sequence range from 1. REMOVE_ALL passes nothing and adds an entry with no
			// selection.
			entry.selectVersionSet(selected);
		} else if (selected.length > 0) {
			entry.selectPaths(selected);
			entry.selectIntegrationSequenceRange(1);
		}
		request.addEntry(entry);
		assertEquals(207, status(request));
		return listed();
	}

	@Test
	public void fusionAndPropagationList() throws Exception {
		String ws = workspace("w");
		change(ws, "a1", "a.txt=one", "b.txt=two");
		change(ws, "a2", "a.txt=three");
		status(new MkActivityRequest("/dtr/act/a3"));
		CheckoutRequest co = new CheckoutRequest(ws, "/dtr/act/a3", true);
		status(co);
		assertEquals(201, status(new MkFusionRequest(co.getWorkingResource() + "/f")));
		status(new CheckinRequest("/dtr/act/a3"));
		// The fusion was created inside the working resource of a3, and after the checkin it
		// appears at the workspace path f, marked "T".
		assertEquals("T", lookup("/ws/test/w/f").getProperty(Xml.XCM, "is-fusion"));
		MkPropagationRequest mk = new MkPropagationRequest("/dtr/prop/p1");
		mk.setWorkspace(ws);
		mk.selectPath("/a.txt");
		// With /a.txt and the range 1 to 2 selected, the new list is expected to name only the
		// version holding "one".
		mk.selectIntegrationSequenceRange(1, 2);
		assertEquals(207, status(mk));
		assertEquals("[one]", listed());
		assertEquals("[three, two]", populate(PopulatePropListRequest.Action.ADD, "/a.txt", "/b.txt"));
		// The tags are stripped from the checked-in href of a.txt, which leaves the path of the
		// version holding "three", the version that REMOVE takes out below.
		String three = lookup("/ws/test/w/a.txt").getProperty(Xml.DAV, "checked-in").replaceAll("<[^>]*>", "");
		assertEquals("[two]", populate(PopulatePropListRequest.Action.REMOVE, three));
		assertEquals("[three]", populate(PopulatePropListRequest.Action.REPLACE, "/a.txt"));
		assertEquals("[]", populate(PopulatePropListRequest.Action.REMOVE_ALL));
	}

	/** The activities that are elements of the version set group at the path. */
	private String elements(String group) {
		TreeSet elements = new TreeSet();
		for (Resource member : lookup(group).getChildren()) {
			// Each member holds its activity as an href in its element property; the tags are
			// stripped, and the TreeSet sorts the members and drops duplicates so the string is
			// stable.
			elements.add(member.getProperty(Xml.XCM, "element").replaceAll("<[^>]*>", ""));
		}
		return elements.toString();
	}

	@Test
	public void versionSetGroupsWithExplicitAndImplicitElements() throws Exception {
		String ws = workspace("w");
		change(ws, "a1", "a.txt=one");
		change(ws, "a2", "a.txt=two");
		MkVSGroupRequest explicit = new MkVSGroupRequest("/dtr/vsgroup/g");
		explicit.setGroupType("CMS:changerequest");
		explicit.setGroupState("closed");
		explicit.setGroupExternalState(new Integer(3));
		explicit.setDisplayName("first");
		explicit.setExplicitElementSet(new String[] {"/dtr/act/a1", "/dtr/act/a2"}, ws);
		assertEquals(200, status(explicit));
		assertEquals("[/dtr/act/a1, /dtr/act/a2]", elements("/vsgroup/g"));
		Resource g = lookup("/vsgroup/g");
		// The five properties are joined with spaces so a single comparison checks state, type,
		// external state, display name and the href of the base version set.
		assertEquals("closed CMS:changerequest 3 first <DAV:href>/dtr/ws/test/w</DAV:href>", g.getProperty(Xml.XCM, "group-state") + " "
				+ g.getProperty(Xml.XCM, "group-type") + " " + g.getProperty(Xml.XCM, "external-state") + " "
				+ g.getProperty(Xml.DAV, "displayname") + " " + g.getProperty(Xml.XCM, "base-versionset"));
		MkVSGroupRequest implicit = new MkVSGroupRequest("/dtr/vsgroup/h");
		implicit.setGroupType("CMS:changerequest");
		// Here the members are derived from the workspace, and the value 2 leaves only a2 as a
		// member, as the next assertion expects.
		implicit.setImplicitElementSet(ws, new Integer(2), null);
		status(implicit);
		assertEquals("[/dtr/act/a2]", elements("/vsgroup/h"));
		// Sending the same request again, to the path h that now exists, is expected to give 409.
		assertEquals(409, status(implicit));
	}
}
