/*
 * Tests the report requests that answer with a multistatus, using the in-process server and
 * connection from StandInTestBase. Before each test, history builds the shared workspace and its
 * activities. Each test then performs a report, requires status 207, and flattens the returned
 * resources with found into one string, such as "[/dtr/act/a1:1]", that it compares with the
 * expected listing. Expected version hrefs are read straight from the server model through lookup,
 * since their generated names are not known in advance.
 */
package com.sap.dtr.client.lib.protocol;

import static org.junit.Assert.assertEquals;

import com.sap.dtr.client.lib.protocol.entities.PropertyElement;
import com.sap.dtr.client.lib.protocol.entities.ResourceElement;
import com.sap.dtr.client.lib.protocol.requests.dav.CheckinRequest;
import com.sap.dtr.client.lib.protocol.requests.dav.CheckoutRequest;
import com.sap.dtr.client.lib.protocol.requests.dav.ExpandPropertyDef;
import com.sap.dtr.client.lib.protocol.requests.dav.ExpandPropertyReport;
import com.sap.dtr.client.lib.protocol.requests.dav.MkActivityRequest;
import com.sap.dtr.client.lib.protocol.requests.xcm.ActivityIntersectionReport;
import com.sap.dtr.client.lib.protocol.requests.xcm.ActivityReport;
import com.sap.dtr.client.lib.protocol.requests.xcm.BaseReport;
import com.sap.dtr.client.lib.protocol.requests.xcm.CollisionPreviewReport;
import com.sap.dtr.client.lib.protocol.requests.xcm.CollisionReport;
import com.sap.dtr.client.lib.protocol.requests.xcm.IntegrateRequest;
import com.sap.dtr.client.lib.protocol.requests.xcm.IntegrationReport;
import com.sap.dtr.client.lib.protocol.requests.xcm.MkVSGroupRequest;
import com.sap.dtr.client.lib.protocol.requests.xcm.MultiExpandPropertyReport;
import com.sap.dtr.client.lib.protocol.requests.xcm.VersionSetGroupReport;
import com.sap.dtr.client.lib.protocol.requests.xcm.VersionSetGroupSpec;
import com.sap.dtr.client.lib.protocol.requests.xcm.WorkspaceReport;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The reports that answer a multistatus, over a workspace where a1 made a.txt and b.txt, a3
 * changed a.txt, and a2, based on a1's a.txt, collides with that (a2 stays open).
 */
public class ReportsTest extends StandInTestBase {

	/**
	 * Set in history to the repository path returned by workspace, "/dtr/ws/test/w", which every
	 * test builds its URLs from.
	 */
	private String ws;

	@Before
	public void history() throws Exception {
		ws = workspace("w");
		change(ws, "a1", "a.txt=one", "b.txt=two");
		// a2 checks out a.txt before a3 changes it, so a2's working resource is based on a1's
		// version; reversing these steps would leave no collision for the collision and preview
		// reports to find.
		status(new MkActivityRequest("/dtr/act/a2"));
		status(new CheckoutRequest(ws + "/a.txt", "/dtr/act/a2", true));
		change(ws, "a3", "a.txt=three");
		// Checking a2 in after a3 answers 207 rather than closing cleanly, and the tests rely on
		// a2 staying open.
		assertEquals(207, status(new CheckinRequest("/dtr/act/a2")));
	}

	/** Each resource as "path[:value of the first property]". */
	private static String found(Iterator resources) {
		// The list's toString gives the "[x, y]" form the assertions expect; with no resources the
		// result is "[]".
		List found = new ArrayList();
		while (resources.hasNext()) {
			ResourceElement r = (ResourceElement) resources.next();
			List props = r.getProperties();
			// A resource /dtr/act/a1 whose first property is "1" becomes "/dtr/act/a1:1"; a
			// resource with no properties, such as the missing member in expandAndMultiExpand, is
			// listed by its path alone.
			found.add(r.getPath() + (props.isEmpty() ? "" : ":" + ((PropertyElement) props.get(0)).getValue()));
		}
		return found.toString();
	}

	private String report(BaseReport report) throws Exception {
		// The report object is performed here and then holds the parsed resources, so its results
		// are read from the same object afterwards.
		assertEquals(207, status(report));
		return found(report.getResources());
	}

	@Test
	public void queries() throws Exception {
		ActivityReport activities = new ActivityReport("/dtr/act");
		activities.addSelectProperty("XCM:isn", XCM.NAMESPACE);
		activities.addWorkspaceQuery(ws);
		// a1 and a3 were checked in as ISN 1 and 2; a2 is still open, so this filter leaves it
		// out.
		activities.applyToClosedActivitiesOnly();
		assertEquals("[/dtr/act/a1:1, /dtr/act/a3:2]", report(activities));
		WorkspaceReport workspaces = new WorkspaceReport("/dtr/ws");
		workspaces.addSelectProperty("XCM:last-isn", XCM.NAMESPACE);
		// The last ISN of w is 2, the number of activities closed in it.
		assertEquals("[/dtr/ws/test/w:2]", report(workspaces));
		CollisionReport collisions = new CollisionReport("/dtr/collision");
		collisions.addSelectProperty("XCM:collision-type", XCM.NAMESPACE);
		collisions.addWorkspaceQuery(ws);
		// The collision between a2 and a3 on a.txt is reported with the type PredSucc.
		status(collisions);
		assertEquals("PredSucc", ((PropertyElement) collisions.getResource(0).getProperties().get(0)).getValue());
		IntegrationReport integrations = new IntegrationReport("/dtr/int", ws);
		integrations.addSelectProperty("XCM:source-vset", XCM.NAMESPACE);
		// Only a3, with ISN 2, falls in the range 2 to 5, so exactly one resource is expected, and
		// its source-vset value is the raw href XML.
		integrations.addSequenceNumberRangeQuery(2, 5);
		status(integrations);
		assertEquals(1, integrations.countResources());
		assertEquals("<DAV:href>/dtr/act/a3</DAV:href>", ((PropertyElement) integrations.getResource(0).getProperties().get(0)).getValue());
		// Before any group is made, the report returns no resources.
		assertEquals("[]", report(new VersionSetGroupReport("/dtr/vsgroup")));
		group("g", "CMS:changerequest");
		group("h", "CWB:correction");
		VersionSetGroupReport groups = new VersionSetGroupReport("/dtr/vsgroup");
		groups.addSelectProperty("XCM:group-type", XCM.NAMESPACE);
		groups.addWorkspaceQuery(ws);
		// g and h have different types, and this spec selects only CMS:changerequest, so only g is
		// listed.
		groups.addGroupSpec(new VersionSetGroupSpec("CMS:changerequest", "open", null, "Administrator", new String[] {"Administrator"}));
		assertEquals("[/dtr/vsgroup/g:CMS:changerequest]", report(groups));
	}

	/** Makes the version set group /vsgroup/&lt;name&gt; of the type, with the activity a1 and the base workspace. */
	private void group(String name, String type) throws Exception {
		MkVSGroupRequest group = new MkVSGroupRequest("/dtr/vsgroup/" + name);
		group.setGroupType(type);
		// The group holds a1 as its one element, with ws as its workspace.
		group.setExplicitElementSet(new String[] {"/dtr/act/a1"}, ws);
		status(group);
	}

	@Test
	public void expandAndMultiExpand() throws Exception {
		ExpandPropertyReport expand = new ExpandPropertyReport(ws + "/a.txt");
		// Asks for the checked-in version of a.txt, expanded with its sequence number.
		expand.addPropertyExpand("checked-in", "DAV:", null).addChild(new ExpandPropertyDef("sequence-number", XCM.NAMESPACE));
		String checkedIn = report(expand);
		// The expanded value is the nested DAV:response XML. The regex accepts any version path of
		// two word segments, and it requires sequence number 2 because a3 made the current
		// version.
		assertEquals(true, checkedIn.matches("\\[/dtr/ws/test/w/a.txt:<DAV:response><DAV:href>/dtr/vh/\\w+/\\w+</DAV:href>.*<XCM:sequence-number>2</XCM:sequence-number>.*"));
		MultiExpandPropertyReport multi = new MultiExpandPropertyReport();
		// ws + "/none" does not exist; it stays in the answer with a status of its own.
		multi.addItems(new String[] {ws + "/a.txt", ws + "/b.txt", ws + "/none"}).addSelectProperty("getcontentlength", "DAV:");
		// The lengths are those of "three" (5 bytes) and "two" (3 bytes); the missing member has
		// no properties, so it is listed by its path only.
		assertEquals("[/dtr/ws/test/w/a.txt:5, /dtr/ws/test/w/b.txt:3, /dtr/ws/test/w/none]", report(multi));
		// Index 2 is the third item, /none, which answers 404.
		assertEquals(404, multi.getResource(2).getStatusCode());
	}

	@Test
	public void intersectionAndCollisionPreview() throws Exception {
		ActivityIntersectionReport intersection = new ActivityIntersectionReport("/dtr/act");
		// Propagating a3 within ws requires a1, which created a.txt before a3 changed it.
		intersection.applyToPropagation(ws);
		intersection.addActivity("/dtr/act/a3");
		assertEquals(207, status(intersection));
		assertEquals("[/dtr/act/a1:Administrator]", found(intersection.getResources())); // with its creator and ISN, as for the console
		CollisionPreviewReport preview = new CollisionPreviewReport(ws, "/dtr/act/a2");
		assertEquals(207, status(preview));
		// The preview for a2 names a.txt with the href of its checked-in version, which is a3's
		// version since a3 won.
		assertEquals("[/dtr/ws/test/w/a.txt:<DAV:href>" + checkedIn("/ws/test/w/a.txt") + "</DAV:href>]", found(preview.getResources()));
		// across workspaces: w2 takes a1, then changes a.txt in a4
		String w2 = workspace("w2");
		ActivityIntersectionReport needed = new ActivityIntersectionReport("/dtr/act");
		// Integrating a3 from ws into the still empty w2 first requires a1.
		needed.applyToIntegration(ws, w2);
		needed.addActivity("/dtr/act/a3");
		status(needed);
		assertEquals("[/dtr/act/a1:Administrator]", found(needed.getResources()));
		assertEquals(204, status(new IntegrateRequest(w2, "/dtr/act/a1")));
		change(w2, "a4", "a.txt=four");
		// The same report object is performed again after a1 is integrated into w2 and a4 is made,
		// and it now returns no activities.
		assertEquals(207, status(needed));
		assertEquals("[]", found(needed.getResources()));
		CollisionPreviewReport intoW2 = new CollisionPreviewReport(w2, "/dtr/act/a3");
		assertEquals(207, status(intoW2));
		// a3's change to a.txt now meets a4's version in w2, so the preview names w2's a.txt.
		assertEquals("[/dtr/ws/test/w2/a.txt:<DAV:href>" + checkedIn("/ws/test/w2/a.txt") + "</DAV:href>]", found(intoW2.getResources()));
		IntegrationReport notInW2 = new IntegrationReport("/dtr/int", ws);
		notInW2.addSelectProperty("XCM:source-vset", XCM.NAMESPACE);
		// Leaves out the integrations already present in w2, so only a3 remains; the resource path
		// is generated, so the expected string takes it from the result.
		notInW2.setExclusionWorkspace(w2);
		assertEquals(207, status(notInW2));
		assertEquals("[" + notInW2.getResource(0).getPath() + ":<DAV:href>/dtr/act/a3</DAV:href>]", found(notInW2.getResources()));
	}

	/**
	 * Reads the model path, which lacks the "/dtr" prefix, and strips every tag; for example,
	 * "<DAV:href>/dtr/vh/x/y</DAV:href>" becomes "/dtr/vh/x/y".
	 */
	private String checkedIn(String path) {
		return lookup(path).getProperty(com.sap.dtr.standin.Xml.DAV, "checked-in").replaceAll("<[^>]*>", "");
	}
}
