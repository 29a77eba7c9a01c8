package com.sap.dtr.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.deltav.DeleteRequest;
import com.sap.dtr.console.deltav.MacroOptions;
import com.sap.dtr.console.deltav.MacroRequest;
import com.sap.dtr.console.deltav.MkActivityRequest;
import com.sap.dtr.console.deltav.Session;
import com.sap.dtr.console.deltav.SessionManager;
import com.sap.dtr.standin.Xml;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Workspaces, activities, checkouts, checkins and collisions, through the console against
 * the stand-in.
 */
public class VersioningTest extends StandInTestBase {

	/**
	 * If lookup returns null for a missing path, this throws a NullPointerException.
	 */
	private String content(String path) {
		return lookup(path).getContentAsString();
	}

	@Test
	public void workspacesAreCreatedListedAndChangedBetween() {
		// After mcw, w2 is current, so s is created in w2. cd s and then changewsp w1 keep the
		// relative folder s, so pwd prints /ws/dir/w1/s.
		String out = run("mkdir /ws/dir;mkworkspace /ws/dir/w1;mcw /ws/dir/w2;mkdir -cip s;cd s;listWorkspaces;changewsp w1;pwd");
		// listWorkspaces stores its result in the console variable wsp, which is printed as
		// $wsp[0].
		assertTrue(out, out.contains("$wsp[0]=/ws/dir/w1,/ws/dir/w2"));
		assertTrue(out, out.contains(">pwd\n/ws/dir/w1/s\n"));
		assertEquals("WORKSPACE", prop("/ws/dir/w2", Xml.XCM, "resource-type"));
		assertEquals("VCR", prop("/ws/dir/w2/s", Xml.XCM, "resource-type"));
	}

	@Test
	public void activitiesAreListedOpenAndClosed() {
		// Each list prints its first match as $act[0]: a1 when listing open activities, a2 when
		// listing closed ones.
		String out = run("mkactivity a1;mkactivity a2;close /act/a2;listActivities -s open;listActivities -s closed");
		assertTrue(out, out.contains("$act[0]=/act/a1\n"));
		assertTrue(out, out.contains("$act[0]=/act/a2\n"));
		assertEquals("closed", prop("/act/a2", Xml.XCM, "version-set-state"));
	}

	@Test
	public void checkedInContentIsWhatGetShowsAndRaisesTheIsn() throws IOException {
		// a.txt was ISN 1, so a1's checkin is ISN 2. That number names the integration resource
		// /int/<workspace oid>_2, whose source-vset is the activity.
		String out = ws("checkout a.txt a1;put " + file("b", "two") + " $wr;checkin $act;get a.txt");
		assertTrue(out, out.contains("$wr[0]=/wr/2\n$act[0]=/act/a1"));
		assertTrue(out, out.contains(">get a.txt\ntwo"));
		assertEquals("two", content("/ws/dir/w/a.txt"));
		assertEquals("2", prop("/ws/dir/w", Xml.XCM, "last-isn"));
		String integration = "/int/" + prop("/ws/dir/w", Xml.XCM, "oid") + "_2";
		assertEquals("<DAV:href>/dtr/act/a1</DAV:href>", prop(integration, Xml.XCM, "source-vset"));
	}

	@Test
	public void checkoutInPlaceCreatesChangesAndDeletes() throws IOException {
		// input reads lines up to the empty line, and the stored content ends with \r\n. The four
		// in-place changes (s, p.txt, i.txt, and the deletion of p.txt) make last-isn 4.
		String out = type("mkdir /ws/dir\nmcw /ws/dir/w\nmkdir -cip s\nput -cip " + file("p", "put") + " s/p.txt\n"
				+ "input -cip s/i.txt\ntyped\n\ndelete -cip s/p.txt\nls s\n");
		assertFalse(out, out.contains("Error"));
		// ls leaves out the deleted p.txt. The last row is i.txt with size 7, the length of
		// "typed\r\n", and the prompt follows it.
		assertTrue(out, out.endsWith("GMT\t7\ti.txt\nlocalhost:/ws/dir/w>"));
		assertEquals("typed\r\n", content("/ws/dir/w/s/i.txt"));
		assertEquals("T", prop("/ws/dir/w/s/p.txt", Xml.XCM, "deleted"));
		assertEquals("4", prop("/ws/dir/w", Xml.XCM, "last-isn"));
	}

	@Test
	public void revertDropsTheCheckouts() throws IOException {
		// Both checkouts, a.txt and the workspace folder, belong to r. revert empties r's checkout
		// set and leaves /wr with no working resources.
		String out = ws("checkout a.txt r;checkout /ws/dir/w r;revert /act/r");
		assertTrue(out, out.contains("Reverted /act/r."));
		assertEquals("", prop("/act/r", Xml.DAV, "activity-checkout-set"));
		assertTrue(lookup("/wr").getChildren().isEmpty());
	}

	@Test
	public void forcedDeleteOfAWorkspaceRevertsItsOpenActivitiesInOneMacro() throws IOException {
		String out = ws("checkout a.txt f1;mkactivity f2;checkout a.txt f2;delete -f /ws/dir/w");
		// only the MACRO reply reports the last transaction, the workspace's DELETE
		assertTrue(out, out.contains("Reverted and deleted the activity /act/f1.\nReverted and deleted the activity /act/f2."
				+ "\nDeleted the workspace /ws/dir/w."));
		// Both the workspace and the activity are gone afterwards.
		assertNull(lookup("/ws/dir/w"));
		assertNull(lookup("/act/f2"));
	}

	@Test
	public void editChecksInTheEditorsChange() throws IOException {
		// the console passes the file name in double quotes
		File editor = new File(file("edit.sh", "#!/bin/sh\nf=$(echo \"$1\" | tr -d '\"')\necho edited >> \"$f\"\n"));
		// The script strips the quotes and appends "edited" plus a newline, so the checked-in
		// content becomes "oneedited\n".
		editor.setExecutable(true);
		// vars -set stores the script's path in the console variable editor, which edit then runs
		// on a.txt.
		String out = ws("vars -set \"editor=" + editor.getPath() + "\";edit a.txt");
		assertTrue(out, out.contains("The file was changed."));
		assertEquals("oneedited\n", content("/ws/dir/w/a.txt"));
	}

	@Test
	public void uploadChecksInNewChangedAndRemovedFilesInOneActivity() throws IOException {
		// The local folder up holds a changed a.txt and a new n/new.txt, but no b.txt. upload
		// therefore changes, adds and deletes in one activity; because b.txt was ISN 2, that
		// single checkin makes last-isn 3.
		file("up/a.txt", "changed");
		file("up/n/new.txt", "new");
		ws("put -cip " + file("b.txt", "b") + " b.txt;upload " + tmp.getRoot().getPath() + "/up /ws/dir/w");
		assertEquals("changed", content("/ws/dir/w/a.txt"));
		assertEquals("new", content("/ws/dir/w/n/new.txt"));
		assertEquals("T", prop("/ws/dir/w/b.txt", Xml.XCM, "deleted"));
		assertEquals("3", prop("/ws/dir/w", Xml.XCM, "last-isn"));
	}

	@Test
	public void downloadWritesTheActivitysFiles() throws IOException {
		// Activity d changes a.txt and creates c.txt in the workspace folder. After the checkin,
		// download writes both files under down.
		ws("checkout a.txt d;put " + file("b", "two") + " $wr;checkout /ws/dir/w d;put " + file("c", "new") + " $wr/c.txt;"
				+ "checkin $act;download $act " + tmp.getRoot().getPath() + "/down");
		assertEquals("two", new String(Files.readAllBytes(new File(tmp.getRoot(), "down/a.txt").toPath())));
		assertEquals("new", new String(Files.readAllBytes(new File(tmp.getRoot(), "down/c.txt").toPath())));
	}

	@Test
	public void undeleteBringsADeletedFileBack() throws IOException {
		// delete -cip marks a.txt deleted=T as ISN 2. undelete -checkin brings it back with
		// deleted=F and its earlier content.
		String out = ws("delete -cip a.txt;undelete -checkin a.txt;ls");
		assertTrue(out, out.substring(out.lastIndexOf(">ls\n")).contains("a.txt"));
		assertEquals("F", prop("/ws/dir/w/a.txt", Xml.XCM, "deleted"));
		assertEquals("one", content("/ws/dir/w/a.txt"));
	}

	@Test
	public void theSecondCheckinOfAFileCollidesAndDiscardResolvesIt() throws IOException {
		// c1 and c2 check out the same version of a.txt, and $wr is c2's working resource, so only
		// c2 carries a change. c1 checks in first, so c2's checkin collides. discard -col then
		// uses the $conflicts variable set by listConflicts.
		String out = ws("checkout a.txt c1;checkout a.txt c2;put " + file("b", "two") + " $wr;checkin c1;checkin c2;"
				+ "listConflicts /ws/dir/w;listConflicts -re .*a.txt /ws/dir/w;discard -col $conflicts;listConflicts -s open /ws/dir/w");
		assertTrue(out, out.contains("The check-in results in 1 conflicts:"));
		assertTrue(out, out.contains("predsucc"));
		// The collision's path contains closed once it is resolved; the variable printed earlier
		// holds the same path with open.
		String collision = lookup("/collision").getChildren().get(0).getPath();
		assertTrue(out, out.contains("$conflicts[0]=" + collision.replace("closed", "open")));
		assertTrue(out, out.matches("(?s).*listConflicts -re [^\n]*\nResource[^\n]*\n/collision/.*"));
		assertTrue(out, out.contains("Resolved the check-in collision by deleting the working resource."));
		assertTrue(out, out.contains("listConflicts -s open /ws/dir/w\nNo conflicts found."));
	}

	@Test
	public void discardVersionResolvesACollisionAndUndoesIt() throws IOException {
		ws("checkout a.txt c1;checkout a.txt c2;put " + file("b", "two") + " $wr;checkin c1;checkin c2");
		// The arguments are c2's working resource /wr/3 (the third one, after ws's put and c1's
		// checkout), the activity c2, and the version a.txt has checked in, with the href tags and
		// the /dtr prefix stripped.
		String discard = "-target /wr/3 -activity c2 " + prop("/ws/dir/w/a.txt", Xml.DAV, "checked-in").replaceAll("</?DAV:href>|/dtr", "");
		String out = run("discardVersion -w /ws/dir/w " + discard + ";listConflicts -s open /ws/dir/w;"
				+ "discardVersion -undo " + discard + ";listConflicts -s open /ws/dir/w");
		// The text before the first removal message covers the discard and the empty conflict
		// list. After it, the undo has reopened the collision, whose name contains _open_PredSucc.
		String[] parts = out.split("Removed the discard of ");
		assertTrue(out, parts[0].contains("in favor of /wr/3.") && parts[0].contains("No conflicts found."));
		assertTrue(out, parts[1].contains("_open_PredSucc"));
	}

	@Test
	public void massResolveResolvesSeveralCollisionsAtOnce() throws IOException {
		// m1 and m2 each check out a.txt and b.txt, and $wr is m2's b.txt, so only m2 carries
		// "mine". m1 checks in first, so m2's checkin gives two collisions. massResolve resolves
		// the workspace's PredSucc collisions, and m2's second checkin then writes "mine".
		String out = ws("put -cip " + file("b.txt", "b") + " b.txt;checkout a.txt m1;checkout b.txt m1;checkout a.txt m2;"
				+ "checkout b.txt m2;put " + file("x", "mine") + " $wr;checkin m1;checkin m2;"
				+ "massResolve -type PredSucc -col /ws/dir/w;checkin m2");
		assertTrue(out, out.contains("The check-in results in 2 conflicts:"));
		assertTrue(out, out.contains("active version of /ws/dir/w/a.txt.") && out.contains("active version of /ws/dir/w/b.txt."));
		assertEquals("mine", content("/ws/dir/w/b.txt"));
		assertEquals("0", prop("/ws/dir/w", Xml.XCM, "open-collision-count"));
	}

	@Test
	public void checkinOfAMissingActivityGivesTheConsolesError() {
		String out = type("checkin nope\n");
		assertTrue(out, out.contains("Error: Unexpected response status 404 Not Found for the request CHECKIN /dtr/act/nope."));
	}

	// ------------------------------------------------------------------ rules

	@Test
	public void aCollidingCheckinChangesNothingAndKeepsTheActivityOpen() throws IOException {
		// c2's checkin collides on a.txt, so the whole checkin is refused. b.txt keeps "b",
		// last-isn stays 3 (a.txt, b.txt, c1), and c2 stays open with both working resources, 4
		// and 5.
		ws("put -cip " + file("b.txt", "b") + " b.txt;checkout a.txt c1;checkout a.txt c2;checkout b.txt c2;put "
				+ file("x", "mine") + " $wr;checkin c1;checkin c2");
		assertEquals("b", content("/ws/dir/w/b.txt"));
		assertEquals("3", prop("/ws/dir/w", Xml.XCM, "last-isn"));
		assertEquals("open", prop("/act/c2", Xml.XCM, "version-set-state"));
		assertEquals("<DAV:href>/dtr/wr/4</DAV:href><DAV:href>/dtr/wr/5</DAV:href>", prop("/act/c2", Xml.DAV, "activity-checkout-set"));
		assertEquals("1", prop("/ws/dir/w", Xml.XCM, "open-collision-count"));
	}

	@Test
	public void aMacroReportsTheFailedPartAndGoesOnWithTheNextTransaction() throws IOException {
		// The connect in run gives the session manager a current session for the macro to use.
		run("pwd");
		Session session = SessionManager.getInstance().currentSession();
		List<String> log = new ArrayList<String>();
		MacroRequest macro = new MacroRequest(session, new MacroOptions());
		// The first transaction deletes a missing activity and then creates /act/skipped; the
		// second transaction creates /act/made.
		macro.startTransaction(recorder("t_0", log));
		macro.add(new DeleteRequest(session, new Path("/act/missing")), recorder("c_0", log));
		macro.add(new MkActivityRequest(session, new Path("/act/skipped")), recorder("c_1", log));
		macro.startTransaction(recorder("t_1", log));
		macro.add(new MkActivityRequest(session, new Path("/act/made")), recorder("c_2", log));
		macro.execute();
		// In the first transaction, the failing part reports 404, the transaction reports 418, and
		// the part after the failure is never called. The second transaction still runs: its part
		// reports 200, then the transaction reports 200.
		assertEquals("[c_0 404, t_0 418, c_2 200, t_1 200]", log.toString());
		assertNull(lookup("/act/skipped"));
		assertNotNull(lookup("/act/made"));
	}

	/** A response processor that logs the part and the status it is called for. */
	private static IResponseProcessor recorder(final String part, final List<String> log) {
		// The dynamic proxy answers every method of IResponseProcessor. It logs the text between
		// the first and second underscore of the called method's name as the status, and returns
		// null.
		return (IResponseProcessor) Proxy.newProxyInstance(VersioningTest.class.getClassLoader(),
				new Class[] {IResponseProcessor.class}, (proxy, method, args) -> {
					log.add(part + " " + method.getName().split("_")[1]);
					return null;
				});
	}

	@Test
	public void revertOfAnActivityWithoutCheckoutsLeavesItOpen() {
		// Reverting an activity that has no checkouts still reports success and does not close the
		// activity.
		String out = run("mkactivity r;revert /act/r");
		assertTrue(out, out.contains("Reverted /act/r."));
		assertEquals("open", prop("/act/r", Xml.XCM, "version-set-state"));
	}
}
