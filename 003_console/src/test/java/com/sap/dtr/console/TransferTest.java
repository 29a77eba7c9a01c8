/*
 * Moves work between two repositories, the first server and server2, which the console reaches
 * through session dtr2; second reads server2's model directly. setUp connects dtr2, creates w2
 * there, switches back to the first session and builds w1 with activities a and b, so each script
 * runs in the first repository until it switches with sessions use. Export files go to the
 * temporary folder by way of exp. Several tests check that repeated imports and replications skip
 * activities already present in the target.
 */
package com.sap.dtr.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sap.dtr.standin.Resource;
import com.sap.dtr.standin.Xml;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * Version set groups, export and import, and moving work between two repositories (two
 * stand-ins), through the console.
 */
public class TransferTest extends StandInTestBase {

	/**
	 * In the second repository (session dtr2) the workspace /ws/d/w2; in the first /ws/d/w1, where
	 * the activity a creates a.txt ("one", ISN 1) and b changes it to "two" (ISN 2); then runs the
	 * script in the first.
	 */
	private String setUp(String script) throws IOException {
		// The order matters: mkdir and mkworkspace act in dtr2 right after connect2, and sessions
		// use localhost switches back before w1 is built in the first repository.
		return run(connect2() + ";mkdir /ws/d;mkworkspace /ws/d/w2;sessions use localhost;mkdir /ws/d;mcw /ws/d/w1;"
				+ "checkout /ws/d/w1 a;put " + file("a.txt", "one") + " $wr/a.txt;checkin a;checkout /ws/d/w1/a.txt b;put "
				+ file("b.txt", "two") + " $wr;checkin b;" + script);
	}

	/** The resource at the path in the second repository, or null. */
	private Resource second(String path) {
		return server2.getModel().lookup(path);
	}

	private String exp(String name) {
		// Forward slashes keep the path in the form used in the scripts and in the expected
		// messages.
		return new File(tmp.getRoot(), name).getPath().replace('\\', '/');
	}

	@Test
	public void groupsAreCreatedPopulatedListedAndFoundByWhereAndTheActivityIntersection() throws IOException {
		// g gets b at creation and a by populatevsgroup, h is closed with extState 5, m is filled
		// from a, b and the groups g and h, and k is created after connecting as bob.
		String out = setUp("mkvsgroup -a b -b /ws/d/w1 -d first g CMS:changerequest;populatevsgroup -a a g;"
				+ "mkvsgroup -s closed -es 5 h CWB:correction;listGroups -att type=CMS:changerequest;where -groups /vsgroup/g;"
				+ "lai -gm type=CMS:changerequest /ws/d/w1 /act/b;lai -gm type=CWB:correction /ws/d/w1 /act/b;"
				+ "lai -ngm type=CMS:changerequest /ws/d/w1 /act/b;mkvsgroup -a a,b m T;populatevsgroup -m g,h m;listGroups -n h;"
				+ "listGroups -att extState=5;connect localhost:" + server.getPort() + " bob pw bobs;mkvsgroup k CWB:correction;"
				+ "listGroups -u bob");
		assertTrue(out, out.contains(">listGroups -att type=CMS:changerequest\n/vsgroup/g\n    /act/a\n    /act/b\n"));
		assertTrue(out, out.contains(">listGroups -n h\n/vsgroup/h\n") && out.contains(">listGroups -att extState=5\n/vsgroup/h\n"));
		assertTrue(out, out.contains(">listGroups -u bob\n/vsgroup/k\n"));
		assertTrue(out, out.contains(">where -groups /vsgroup/g\nlocalhost: /ws/d/w1\n"));
		String[] lai = out.split(">lai ");
		// -gm with the changerequest type selects g, which holds a, so a is listed; with the
		// correction type or with -ngm it is not.
		assertTrue(out, lai[1].contains("\n/act/a ") && !lai[2].contains("/act/a") && !lai[3].contains("/act/a"));
		assertEquals(out, 4, lookup("/vsgroup/m").getChildren().size()); // each of the comma-separated names in its folder
		// g names its member entry by a's resourceid, so deleting that entry removes a and leaves
		// b.
		run("delete /vsgroup/g/" + prop("/act/a", Xml.XCM, "resourceid"));
		assertEquals(1, lookup("/vsgroup/g").getChildren().size());
		assertEquals("first", prop("/vsgroup/g", Xml.DAV, "displayname"));
	}

	@Test
	public void anExportedActivityIsImportedIntoTheSecondRepositoryPlainAndInSegments() throws IOException {
		// b.exp is imported with -s 700 in segments, three by the output; after both integrations
		// w2 holds b's content "two".
		String out = setUp("export /act/a " + exp("a.exp") + ";export /act/b " + exp("b.exp") + ";sessions use dtr2;import "
				+ exp("a.exp") + ";import -s 700 " + exp("b.exp") + ";integrate /act/a /ws/d/w2;integrate /act/b /ws/d/w2");
		assertTrue(out, out.contains("Exporting /act/a to " + exp("a.exp") + " in one piece."));
		assertTrue(out, out.contains("Imported /act/a."));
		assertTrue(out, out.contains("Imported segment 3 of 3 (") && out.contains("All segments imported.\nImported /act/b."));
		assertEquals("two", second("/ws/d/w2/a.txt").getContentAsString());
		// Stripping the tags leaves a path under /dtr/knownws named by w1's oid.
		assertEquals("/dtr/knownws/" + prop("/ws/d/w1", Xml.XCM, "oid"), second("/act/a").getProperty(Xml.DAV, "workspace")
				.replaceAll("<[^>]*>", ""));
	}

	@Test
	public void analyzeExportFileShowsTheCatalogAndChecksTheChecksums() throws IOException {
		setUp("export /act/b " + exp("b.exp"));
		String out = ConsoleTestSupport.run("aef " + exp("b.exp"));
		assertTrue(out, out.contains("Found catalog segment of type pvcElement") && out.contains("BranchSeqNo:2"));
		// The repository id appears in lower case after 0x.
		assertTrue(out, out.contains("RepositoryID:0x" + server.getModel().getRepositoryId().toLowerCase()));
		assertTrue(out, out.contains("Blob: len:3; data:0x74776f") && !out.contains("Wrong checksum"));
	}

	@Test
	public void integrateWithATargetSessionExportsImportsAndIntegrates() throws IOException {
		// With -tsess dtr2 the command exports a, imports it into dtr2 and then integrates it, as
		// both messages show.
		String out = setUp("integrate -tsess dtr2 /act/a /ws/d/w2");
		assertTrue(out, out.contains("Imported /act/a.") && out.contains("Integrated /act/a into /ws/d/w2."));
		assertEquals("one", second("/ws/d/w2/a.txt").getContentAsString());
	}

	@Test
	public void propagateBaselineFillsTheProxyWorkspaceAndCreatesTheBaselineThere() throws IOException {
		String out = setUp("mkbaseline -c first bl /ws/d/w1 1;propagatebaseline -d " + tmp.getRoot().getPath().replace('\\', '/')
				+ " bl dtr2");
		// The proxy workspace lies under /ws/proxies/<first repository id>, followed by w1's path
		// without /ws.
		String proxy = "/ws/proxies/" + server.getModel().getRepositoryId() + "/d/w1";
		assertTrue(out, out.contains("Created the baseline bl."));
		// bl was taken at ISN 1, so the proxy holds a.txt with "one", not "two".
		assertEquals("one", second(proxy + "/a.txt").getContentAsString());
		assertEquals("/dtr" + proxy, second("/baseline/bl").getProperty(Xml.DAV, "workspace").replaceAll("<[^>]*>", ""));
		assertEquals("first", second("/baseline/bl").getProperty(Xml.DAV, "comment"));
	}

	@Test
	public void replicateCopiesIntegrationsAndClosedGroupsAndASecondRunHasNothingNewToDo() throws IOException {
		String out = setUp("mkvsgroup -a /act/a,/act/b -s closed -b /ws/d/w1 g CMS:changerequest;replicate /ws/d/w1 dtr2 /ws/r/w1;"
				+ "replicate -r /ws/d/w1 dtr2 /ws/r/w1;replicate -ng /ws/d/w1 dtr2 /ws/r/w2");
		// The -r run into the same w1 finds b already in dtr2 and skips its import.
		assertTrue(out, out.contains("Skipping import of /act/b: it is already present in session dtr2."));
		// last-isn 2 matches w1's two check-ins, and the group arrives closed with both members.
		assertEquals("2", second("/ws/r/w1").getProperty(Xml.XCM, "last-isn"));
		assertEquals("two", second("/ws/r/w1/a.txt").getContentAsString());
		assertEquals("open", second("/ws/r/w1").getProperty(Xml.XCM, "version-set-state"));
		assertEquals("closed", second("/vsgroup/g").getProperty(Xml.XCM, "group-state"));
		assertEquals(2, second("/vsgroup/g").getChildren().size());
		// -ng leaves the groups out, so its part of the output reports 2 of 2 and never mentions a
		// group.
		assertTrue(out, out.split("replicate -ng ")[1].contains("2 of 2") && !out.split("replicate -ng ")[1].contains("group"));
	}

	@Test
	public void copyWorkspaceStateCopiesTheFilesWithinOneAndIntoAnotherRepository() throws IOException {
		String out = setUp("cws /ws/d/w1 /ws/d/copy;cws -tsess dtr2 /ws/d/w1 /ws/d/copy");
		assertTrue(out, out.contains("Created the target workspace dtr2:/ws/d/copy."));
		assertEquals("two", lookup("/ws/d/copy/a.txt").getContentAsString());
		assertEquals("two", second("/ws/d/copy/a.txt").getContentAsString());
		// The copy records its last copied ISN, 2, in a property of the console's own namespace.
		assertEquals("2", second("/ws/d/copy").getProperty("http://xml.sap.com/2002/12/dtr/console", "lastCopiedISN"));
	}

	@Test
	public void importingAFileThatIsNoExportGivesTheConsolesError() throws IOException {
		String out = type("import " + file("x.txt", "no export") + "\n");
		// A file that is no export is rejected with 409, and the console prints the precondition
		// and message.
		assertTrue(out, out.contains("Error: Unexpected response status 409 Conflict for the request IMPORT /dtr/ (precondition: "
				+ "XCM:no-precondition, message: not an export file of the stand-in, or a damaged one)."));
	}

	// ------------------------------------------------------------------ rules

	@Test
	public void aSegmentedExportAndImportRoundTripTheContent() throws IOException {
		byte[] big = new byte[150000];
		Arrays.fill(big, (byte) 'x');
		File f = new File(tmp.getRoot(), "big.txt");
		Files.write(f.toPath(), big);
		String out = setUp("checkout /ws/d/w1 c;put " + f.getPath().replace('\\', '/') + " $wr/big.txt;checkin c;export /act/c "
				+ exp("c.exp") + ";sessions use dtr2;import -s 40000 " + exp("c.exp") + ";integrate /act/c /ws/d/w2");
		// 150000 bytes imported with -s 40000 need 4 segments, since 150000 / 40000 rounds up to
		// 4, while the export reports its own 3.
		assertTrue(out, out.contains("Segments to export: 3") && out.contains("Imported segment 4 of 4"));
		assertTrue(Arrays.equals(big, second("/ws/d/w2/big.txt").getContent()));
		// Nothing may remain under /wp after the last segment is imported.
		assertTrue(second("/wp").getChildren().isEmpty());
	}

	@Test
	public void aReplicateStoppedAtAnIsnIsResumedWithTheRest() throws IOException {
		// -to 1 stops after ISN 1, so only a reaches dtr2 and /act/b is absent.
		String out = setUp("replicate -to 1 /ws/d/w1 dtr2 /ws/r/w1");
		assertTrue(out, out.contains("Stopping"));
		assertEquals("1", second("/ws/r/w1").getProperty(Xml.XCM, "last-isn"));
		assertNull(second("/act/b"));
		// The session dtr2 is connected again and the first made current before -r resumes: a is
		// skipped, b imported, and last-isn rises to 2.
		out = run(connect2() + ";sessions use localhost;replicate -r /ws/d/w1 dtr2 /ws/r/w1");
		assertTrue(out, out.contains("Skipping import of /act/a") && out.contains("Imported /act/b."));
		assertEquals("2", second("/ws/r/w1").getProperty(Xml.XCM, "last-isn"));
		assertEquals("two", second("/ws/r/w1/a.txt").getContentAsString());
	}
}
