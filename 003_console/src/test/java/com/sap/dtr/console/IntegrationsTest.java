/*
 * Exercises integrations and related commands on the workspaces /ws/d/w1 and /ws/d/w2 that setUp
 * builds, checking console messages and the resulting properties in the model. The tests rely on
 * setUp's fixed ISNs 1 to 3 for activities s, a and b, and on integrations being named
 * /int/<target workspace oid>_<ISN of the target>. One test changes the default time zone and
 * restores it in finally, so later tests keep theirs. Another builds an IntegrateRequest by hand
 * to use the on-behalf-of option that the script does not set.
 */
package com.sap.dtr.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.deltav.IntegrateRequest;
import com.sap.dtr.console.deltav.NoContentResponse;
import com.sap.dtr.console.deltav.SessionManager;
import com.sap.dtr.standin.Xml;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

/**
 * Integrations between workspaces, propagation lists, baselines, fusions, purge and the
 * activity intersection, through the console against the stand-in.
 */
public class IntegrationsTest extends StandInTestBase {

	/**
	 * The empty workspace /ws/d/w2, and /ws/d/w1 where the activity s creates the folder s (ISN 1),
	 * a the file s/a.txt "one" (ISN 2) and b the file b.txt (ISN 3); then runs the script.
	 */
	private String setUp(String script) throws IOException {
		// The order matters: s must be checked in before activity a adds s/a.txt, and each $wr
		// names the resource of the checkout just before it, so every put goes into the folder or
		// file checked out for that activity.
		return run("mkdir /ws/d;mkworkspace /ws/d/w2;mcw /ws/d/w1;checkout /ws/d/w1 s;mkdir $wr/s;checkin s;"
				+ "checkout s a;put " + file("a.txt", "one") + " $wr/a.txt;checkin a;checkout /ws/d/w1 b;put " + file("b.txt", "b")
				+ " $wr/b.txt;checkin b;" + script);
	}

	@Test
	public void integrateActivatesTheFilesInTheTargetAndTestIntegrateChangesNothing() throws IOException {
		// The -testint run comes first, so the later checks of w2's content and last-isn also show
		// it changed nothing; -d sets the integration's date, read back as getlastmodified.
		String out = setUp("integrate -testint /act/s /ws/d/w2;integrate /act/s /ws/d/w2;integrate -d \"05.01.2020 10:00:00 GMT\" "
				+ "/act/a /ws/d/w2");
		assertTrue(out, out.contains("Test integration: /act/s can be integrated into /ws/d/w2 without collisions."));
		assertTrue(out, out.contains("Integrated /act/a into /ws/d/w2."));
		assertEquals("one", lookup("/ws/d/w2/s/a.txt").getContentAsString());
		// s and a give w2 the ISNs 1 and 2, so last-isn is 2 and a's integration is named _2.
		assertEquals("2", prop("/ws/d/w2", Xml.XCM, "last-isn"));
		assertEquals("Sun, 05 Jan 2020 10:00:00 GMT", prop("/int/" + prop("/ws/d/w2", Xml.XCM, "oid") + "_2", Xml.DAV, "getlastmodified"));
		IntegrateRequest onBehalf = new IntegrateRequest(SessionManager.getInstance().currentSession(), new Path("/act/b"),
				new Path("/ws/d/w2"), null, null);
		onBehalf.setOnBehalfOf("bob");
		// Only process_204_NoContent is overridden, so the test expects a 204 answer; the
		// integration of b becomes w2's ISN 3.
		onBehalf.execute(new FailOnAllResponsesAdapter() {
			public void process_204_NoContent(NoContentResponse response) {
			}
		});
		// The integration records bob as its creator, although it was sent in the admin session.
		assertEquals("bob", prop("/int/" + prop("/ws/d/w2", Xml.XCM, "oid") + "_3", Xml.DAV, "creator-displayname"));
	}

	@Test
	public void integrationsListsByIsnTheLastNAndTheTreeOfAPropagationList() throws IOException {
		// With the range 2 to 4, p takes w1's ISNs 2 and 3, the activities a and b, as the tree
		// printed by -x shows.
		String out = setUp("integrate /act/s /ws/d/w2;mkproplist -w /ws/d/w1 -p -min 2 -max 4 -c p;integrate /prop/p /ws/d/w2;"
				+ "integrations /ws/d/w2;integrations -n 1 /ws/d/w2;integrations -x /ws/d/w2");
		String ints = "/int/" + prop("/ws/d/w2", Xml.XCM, "oid") + "_";
		// Without options the integrations into w2 come newest first, _2 for p and then _1 for s;
		// -n 1 keeps only the newest.
		assertTrue(out, out.contains("$int[0]=" + ints + "2," + ints + "1\n"));
		assertTrue(out, out.contains("$int[0]=" + ints + "2\n"));
		assertTrue(out, out.contains("  @ Integrations 2 to 4 into localhost:/ws/d/w1\n  /act/a(#0)\n  /act/b(#1)\n"));
	}

	@Test
	public void integrationsTakeTheirDatesInGmtAndRefuseAnUnparseableOne() throws IOException {
		TimeZone zone = TimeZone.getDefault();
		// A default zone other than GMT shows that the command does not read the dates in the
		// local zone; the previous default is restored in finally.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
			iso.setTimeZone(TimeZone.getTimeZone("GMT"));
			// Half an hour back in GMT lies before setUp's three check-ins, so all of them are
			// listed, newest first.
			String from = iso.format(new Date(System.currentTimeMillis() - 30 * 60 * 1000));
			String out = setUp("integrations -fromDate " + from + " /ws/d/w1");
			String ints = "/int/" + prop("/ws/d/w1", Xml.XCM, "oid") + "_";
			assertTrue(out, out.contains("$int[0]=" + ints + "3," + ints + "2," + ints + "1\n"));
			// An unparseable -toDate surfaces the date parser's message as the console error.
			out = type("integrations -toDate bad /ws/d/w1\n");
			assertTrue(out, out.contains("Error: Unparseable date: \"bad\""));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void aPropagationListIsPopulatedClosedMaterializedAndIntegrated() throws IOException {
		String out = setUp("mkproplist -w /ws/d/w1 p;ppl -min 3 -max 4 p add;ppl -i /s p replace;ppl -i /s/ p remove;"
				+ "materialize p;close p;materialize p;dematerialize p;integrate /prop/p /ws/d/w2");
		assertTrue(out, out.contains("Created propagation list /prop/p."));
		assertTrue(out, out.contains("<403 Forbidden>"));
		// The materialize right after close must succeed, as its message directly before the
		// dematerialize prompt shows.
		assertTrue(out, out.contains("Materialized propagation list /prop/p.\nlocalhost:/ws/d/w1>dematerialize p\nDematerialized"));
		assertTrue(out, out.contains("Integrated /prop/p into /ws/d/w2."));
		assertEquals("/s", prop("/ws/d/w2/s", Xml.XCM, "path"));
		assertEquals("closed", prop("/prop/p", Xml.XCM, "version-set-state"));
		// creation-history records the commands applied to p as XML; a single AddIsnRange of ISNs
		// 1 to 4 is expected.
		assertEquals("<x:command><x:name>AddIsnRange</x:name><x:isnFrom>1</x:isnFrom><x:isnTo>4</x:isnTo></x:command>",
				prop("/prop/p", Xml.XCM, "creation-history"));
	}

	@Test
	public void baselinesAreListedAndASecondWithTheSameNameConflicts() throws IOException {
		// bl takes w1 up to ISN 2, and bl2, given no number, takes the current ISN 3, as the
		// listing's second column shows.
		setUp("mkbaseline -c first bl /ws/d/w1 2;mkbaseline bl2 /ws/d/w1");
		String out = type("listBaselines /ws/d/w1\nmkbaseline bl /ws/d/w1\nlistBaselines /ws/d/w1 DAV:owner\n");
		assertTrue(out, out.contains("/baseline/bl \t2      \tfirst      \n/baseline/bl2\t3      \t           \n"));
		// Naming DAV:owner adds an owner column between the ISN and the comment.
		assertTrue(out, out.contains("\n/baseline/bl \t2      \tadmin    \tfirst      \n"));
		assertTrue(out, out.contains("Error: Creating baseline /baseline/bl failed with status 409 (XCM:name-conflict): "
				+ "a baseline with this name exists already."));
		String versions = prop("/baseline/bl", Xml.XCM, "version-set");
		// At ISN 2 the baseline's version set ends with the version of s/a.txt, and b.txt, added
		// at ISN 3, is left out.
		assertTrue(versions, versions.endsWith(prop("/ws/d/w1/s/a.txt", Xml.DAV, "checked-in")) && !versions.contains("b.txt"));
	}

	@Test
	public void fusionsAreCreatedCopiedAndReplaceFolders() throws IOException {
		String out = setUp("mkfusion -cip fu;mkdir -cip s/sub;put -cip " + file("c.txt", "c") + " s/sub/c.txt;"
				+ "ma f;copyAsFusion -r .*c.txt /ws/d/w1/s f /ws/d/w2;checkin f;replaceByFusion /ws/d/w1/s;ls;ls /ws/d/w2");
		// Fusions show in the listings with a trailing "//", checked for fu, s and sub.
		assertTrue(out, out.contains("\tfu//") && out.contains("\ts//") && out.contains("\tsub//"));
		assertEquals("c", lookup("/ws/d/w2/sub/c.txt").getContentAsString());
		// The regular expression keeps only the folder named between " into the local folder " and
		// ". Checked out "; that folder must no longer exist once the command is done.
		String synced = out.replaceAll("(?s).* into the local folder (.*?)\\. Checked out .*", "$1");
		assertFalse(synced, new File(synced).exists());
		// After replaceByFusion, s lists its members at every depth: a.txt, sub and sub/c.txt.
		assertEquals("<DAV:href>/dtr/ws/d/w1/s/a.txt</DAV:href><DAV:href>/dtr/ws/d/w1/s/sub</DAV:href>"
				+ "<DAV:href>/dtr/ws/d/w1/s/sub/c.txt</DAV:href>", prop("/ws/d/w1/s", Xml.XCM, "depth-infinity-member-set"));
	}

	@Test
	public void purgeRestoresTheStateBeforeTheActivity() throws IOException {
		// Activity p changes a.txt to "two" and adds n.txt; purging p's version set restores "one"
		// and marks n.txt deleted.
		String out = setUp("checkout s/a.txt p;put " + file("a2.txt", "two") + " $wr;checkout /ws/d/w1 p;put " + file("n.txt", "n")
				+ " $wr/n.txt;checkin p;purge -vs /act/p -ci /ws/d/w1");
		assertTrue(out, out.contains("Checked out /s/a.txt.") && out.contains("Deleted /n.txt."));
		assertEquals("one", lookup("/ws/d/w1/s/a.txt").getContentAsString());
		assertEquals("T", prop("/ws/d/w1/n.txt", Xml.XCM, "deleted"));
		// -isn 4 returns w1 to its state as of p's check-in at ISN 4, undoing the first purge, so
		// n.txt returns and a.txt reads "two" again.
		out = run("purge -isn 4 -ci /ws/d/w1"); // the purge itself is ISN 5
		assertTrue(out, out.contains("Restored deleted resource /n.txt."));
		assertEquals("two", lookup("/ws/d/w1/s/a.txt").getContentAsString());
	}

	@Test
	public void listActivityIntersectionGivesThePredecessorActivitiesNotInTheTarget() throws IOException {
		// x changes s/a.txt in w1 after only s has reached w2, so lai lists x's predecessor
		// activities.
		String out = setUp("integrate /act/s /ws/d/w2;checkout /ws/d/w1/s/a.txt x;put " + file("x.txt", "x") + " $wr;checkin x;"
				+ "lai -int /ws/d/w1 /act/x /ws/d/w2;lai /ws/d/w1 /act/x;lai -gm state=open /ws/d/w1 /act/x");
		String[] parts = out.split(">lai ");
		// With -int and target w2, s is already there and left out while a remains; without a
		// target both are listed.
		assertTrue(out, parts[1].contains("\n/act/a ") && !parts[1].contains("/act/s"));
		assertTrue(out, parts[2].contains("\n/act/a ") && parts[2].contains("\n/act/s "));
		assertTrue(out, parts[3].contains("propagation:\nlocalhost"));
	}

	// ------------------------------------------------------------------ rules

	@Test
	public void integratingACollidingVersionKeepsTheWorkspaceVersionUntilForced() throws IOException {
		// w1 and w2 change s/a.txt independently after both hold a's version; in w2 s, a and x2
		// take ISNs 1 to 3, so the integration of x1 is ISN 4 and its collision is named with
		// "_4_".
		String out = setUp("integrate /act/s /ws/d/w2;integrate /act/a /ws/d/w2;checkout /ws/d/w1/s/a.txt x1;put "
				+ file("w1.txt", "w1") + " $wr;checkin x1;checkout /ws/d/w2/s/a.txt x2;put " + file("w2.txt", "w2") + " $wr;checkin x2;"
				+ "integrate /act/x1 /ws/d/w2");
		assertTrue(out, out.contains("The integration resulted in 1 collisions:"));
		assertTrue(out, out.contains("_4_") && out.contains("_open_PredSucc\t/ws/d/w2/s/a.txt\tPredSucc"));
		// Without force the workspace keeps its own version "w2" and one collision stays open; -p
		// force takes x1's "w1" and the count drops to 0.
		assertEquals("w2", lookup("/ws/d/w2/s/a.txt").getContentAsString());
		assertEquals("1", prop("/ws/d/w2", Xml.XCM, "open-collision-count"));
		run("integrate -p force /act/x1 /ws/d/w2");
		assertEquals("w1", lookup("/ws/d/w2/s/a.txt").getContentAsString());
		assertEquals("0", prop("/ws/d/w2", Xml.XCM, "open-collision-count"));
	}

	@Test
	public void theConflictsOfAnIntegrationOfSeveralSourcesHoldTheCollisionsOfEach() throws IOException {
		String w2 = file("w2.txt", "w2");
		String w1 = file("w1.txt", "w1");
		// The three sources give w2 the ISNs 1 to 3 and x2 ISN 4, so x1 and y1 become 5 and 6, and
		// each brings one collision.
		String out = setUp("integrate /act/s,/act/a,/act/b /ws/d/w2;checkout /ws/d/w2/s/a.txt x2;put " + w2 + " $wr;checkout "
				+ "/ws/d/w2/b.txt x2;put " + w2 + " $wr;checkin x2;checkout /ws/d/w1/s/a.txt x1;put " + w1 + " $wr;checkin x1;"
				+ "checkout /ws/d/w1/b.txt y1;put " + w1 + " $wr;checkin y1;integrate /act/x1,/act/y1 /ws/d/w2");
		// Takes the first line of the last $conflicts[0] assignment, which lists the collisions
		// separated by commas.
		String conflicts = out.substring(out.lastIndexOf("$conflicts[0]=")).split("\n")[0];
		assertTrue(conflicts, conflicts.contains("_5_") && conflicts.contains(",/collision/") && conflicts.contains("_6_"));
	}

	@Test
	public void anIsnRangeIncludesItsFirstAndExcludesItsLastIsnAndGcTakesAListWithoutVersions() throws IOException {
		// p takes only ISN 2, since the range includes 2 and excludes 3, so its version set is a's
		// version of s/a.txt; e is empty, which the gc preview counts.
		String out = setUp("mkproplist -w /ws/d/w1 -p -min 2 -max 3 p;mkproplist -w /ws/d/w1 e;gc -p proplist;mkvsgroup -p p,e g T");
		assertTrue(out, out.contains(">gc -p proplist\n1 resources would be garbage-collected.")); // e, which has no versions
		assertEquals(prop("/ws/d/w1/s/a.txt", Xml.DAV, "checked-in"), prop("/prop/p", Xml.XCM, "version-set"));
		assertEquals(2, lookup("/vsgroup/g").getChildren().size()); // each of the comma-separated lists in /prop
	}

	@Test
	public void removeTakesTheMatchingPathsOutOfAPropagationList() throws IOException {
		// Without a range p holds w1's versions; removing the paths under /s leaves b.txt's
		// version as the whole version set.
		setUp("mkproplist -w /ws/d/w1 -p p;ppl -i /s p remove");
		assertEquals(prop("/ws/d/w1/b.txt", Xml.DAV, "checked-in"), prop("/prop/p", Xml.XCM, "version-set"));
		assertFalse(prop("/prop/p", Xml.DAV, "activity-version-set").contains(prop("/ws/d/w1/s", Xml.XCM, "oid")));
	}
}
