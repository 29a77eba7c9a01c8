/*
 * Drives administration and report commands through the console and checks the printed text and,
 * where useful, the server model afterwards through lookup and prop. Most tests pass the output
 * through plain, so the expected strings can use a single tab or newline between fields. Tests
 * that start with ws rely on the workspace /ws/dir/w and its a.txt being present afterwards, as
 * their lookups show. adminLogs builds the show command for the current month, so the log
 * assertions see entries the same test has just produced. The queue test alone uses no server and
 * exercises BlockingQueue directly with four writer threads and one reader.
 */
package com.sap.dtr.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sap.dtr.console.util.BlockingQueue;
import com.sap.dtr.standin.Xml;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

/**
 * Administration and repository reports (gc, compress, show, acl, compare, the SQL searches),
 * through the console against the stand-in.
 */
public class AdminTest extends StandInTestBase {

	/** The console's output without the blanks that pad the table columns. */
	private static String plain(String out) {
		// Removes each run of spaces directly before a tab or newline and keeps that separator,
		// e.g. "Open activities   \t1  \n" becomes "Open activities\t1\n"; spaces inside a field
		// or at the start of a line, as in " *\t", stay.
		return out.replaceAll(" +(\t|\n)", "$1");
	}

	/** "show adminLogs yyyy mm" of this month. */
	private static String adminLogs() {
		// The pattern gives a four-digit year, a space and a two-digit month, the two arguments
		// the show command takes.
		SimpleDateFormat f = new SimpleDateFormat("yyyy MM");
		// Formatting in GMT rather than the default zone keeps the year and month independent of
		// the machine's time zone.
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return "show adminLogs " + f.format(new Date());
	}

	@Test
	public void gcCollectsWhatIsNoLongerNeededAndTheAdminLogShowsIt() throws IOException {
		// The ws script creates and closes activity e, previews the act collection, deletes
		// workspace w, previews and then runs the vo collection, runs the act collection with -c
		// tidy, and shows this month's admin log last, so the log already holds all these
		// operations.
		String out = plain(ws("mkactivity e;close /act/e;gc -p act;delete /ws/dir/w;gc -p vo;gc vo;gc -c tidy act;" + adminLogs()));
		// The -p runs only report a count, so the final check that /act and /vh are empty depends
		// on the later runs without -p.
		assertTrue(out, out.contains(">gc -p act\n1 resources would be garbage-collected."));
		// the workspace's root folder and a.txt, then e and the activity that created a.txt
		assertTrue(out, out.contains(">gc -p vo\n2 resources would be garbage-collected.\n"));
		assertTrue(out, out.contains(">gc -c tidy act\n2 resources were garbage-collected."));
		// Cutting at the last "Admin logs" heading keeps the echoed commands, such as delete
		// /ws/dir/w, out of the log checks below.
		String log = out.substring(out.lastIndexOf("Admin logs"));
		// Each log row pairs an object type and an operation, each with its numeric code in
		// parentheses; the test pins both the names and the codes.
		assertTrue(log, log.contains("WORKSPACE (3)\tDELETE (1)") && log.contains("/ws/dir/w"));
		assertTrue(log, log.contains("ACTIVITY (4)\tGARBAGE_COLLECTION (2)") && log.contains("/act/e"));
		assertTrue(log, log.contains("VERSIONED_OBJECT (6)") && log.contains("tidy"));
		assertTrue(lookup("/act").getChildren().isEmpty() && lookup("/vh").getChildren().isEmpty());
	}

	@Test
	public void compressStoresEqualContentsOnce() throws IOException {
		// b.txt is put with "one"; the figures below show its content equals that of a.txt, which
		// gives compress two equal contents to merge.
		String out = plain(ws("put -cip " + file("b.txt", "one") + " b.txt;show statistics;compress;show tasks;show statistics"));
		assertTrue(out, out.contains("The compression task has been started."));
		// Only the text after show tasks is searched, so "never" in the first statistics cannot
		// fail the check.
		assertFalse(out, out.substring(out.indexOf(">show tasks")).contains("never"));
		// Before compress the store holds 6 bytes for two 3-byte files; afterwards it holds 3
		// while the total file size stays 6, which is only possible because the equal contents are
		// stored once.
		assertTrue(out, out.contains("Content store size\t6\n"));
		assertTrue(out, out.contains("Total file size\t6\n") && out.contains("Content store size\t3\n"));
	}

	@Test
	public void showPrintsTheFiguresOfTheModel() {
		// Of the three activities a2 is closed, a1 deleted and a3 left open, so the statistics
		// must count one closed and one open activity.
		String out = plain(run("mkactivity a1;mkactivity a2;close /act/a2;delete /act/a1;mkactivity a3;show repProp repository.id;"
				+ "show tasks;show statistics;show threads;" + adminLogs()));
		assertTrue(out, out.contains("repository.id\t" + server.getModel().getRepositoryId()));
		assertTrue(out, out.contains("compression\t"));
		assertTrue(out, out.contains("Closed activities\t1\n") && out.contains("Open activities\t1\n"));
		// show threads lists the server's accept thread, whose name includes the port from
		// server.getPort().
		assertTrue(out, out.contains("name=\"dtr-standin-accept-" + server.getPort() + "\""));
		assertTrue(out, out.contains("ACTIVITY (4)\tDELETE (1)") && out.contains("/act/a1"));
	}

	@Test
	public void aclRefreshPrintsTheServersMessage() {
		String out = run("acl refresh");
		assertTrue(out, out.contains(">acl refresh\nRefreshed the ACLs of the users admin, bob.\n"));
	}

	@Test
	public void compareListsTheFilesInOneSetOnlyAndThoseThatDiffer() throws IOException {
		String out = plain(ws("mkdir -cip s;put -cip " + file("b.txt", "b") + " s/b.txt;checkout a.txt c1;put " + file("t", "two")
				+ " $wr;checkin c1;checkout a.txt c2;put " + file("h", "three") + " $wr;checkin c2;mcw /ws/dir/v;"
				+ "compare /act/c1 /act/c2;compare /ws/dir/w /ws/dir/v;compare -p /s /ws/dir/w /ws/dir/v;compare -bi /ws/dir/w /ws/dir/v;"
				+ "mkbaseline bl /ws/dir/w 1;compare /ws/dir/w /baseline/bl"));
		// Splitting on ">compare" makes parts[0] the setup output and parts[1] to parts[5] the
		// five compare commands in script order.
		String[] parts = out.split(">compare");
		// The two leading columns mark the two compared sets: " *\t *\t" marks both columns for
		// a.txt, " *\t\t" marks the first one only.
		assertTrue(parts[1], parts[1].contains(" *\t *\t/a.txt"));
		assertTrue(parts[2], parts[2].contains(" *\t\t/a.txt") && parts[2].contains(" *\t\t/s/b.txt"));
		// The -p /s option restricts the comparison to paths under /s, so a.txt drops out while
		// s/b.txt stays.
		assertFalse(parts[3], parts[3].contains("/a.txt"));
		assertTrue(parts[3], parts[3].contains(" *\t\t/s/b.txt"));
		assertTrue(parts[4], parts[4].contains(" *\t\tc2\t  5\t"));
		assertTrue(parts[5], parts[5].contains(" *\t *\t/a.txt") && parts[5].contains(" *\t\t/s/b.txt"));
	}

	@Test
	public void sqlsearchPrintsTheRowsOfAKnownQuery() throws IOException {
		// Called with an empty script only for the workspace and a.txt it leaves in the model.
		ws("");
		String oid = lookup("/ws/dir/w/a.txt").getProperty(Xml.XCM, "oid");
		// The oid goes into hextoraw(...), so the query selects the versions of that one object;
		// only TYPE is selected, yet the expected header has five more columns for each version
		// row.
		String out = plain(run("sqlsearch \"select 'Version' as TYPE from PVC_VERSION v where v.objectID = hextoraw('" + oid + "')\""));
		assertTrue(out, out.contains("\nTYPE\tCVersionPosition\tCState\tCIsDeleted\tCVersionType\tCFullPath\n"
				+ "Version\t/ws/dir/w.1\tclosed\tnotDeleted\treal\t/ws/dir/w/a.txt\n"));
	}

	@Test
	public void checkDBFindsVcrsWithoutHistoryAndWritesTheRepairScript() throws IOException {
		ws("");
		String oid = lookup("/ws/dir/w/a.txt").getProperty(Xml.XCM, "oid");
		// The path is built with forward slashes whatever the platform's separator, like the other
		// paths in the script.
		String script = tmp.getRoot().getPath().replace('\\', '/') + "/repair";
		// Deleting the version history /vh/<oid> leaves a.txt without a history, the inconsistency
		// that missingVHResources reports.
		String out = run("delete /vh/" + oid + ";checkDB -repairScript " + script + " missingVHResources");
		assertTrue(out, out.contains("Found inconsistencies of type missingVHResources in session localhost:\n" + oid + "\n"));
		// The script's name starts with the check type and session, and its ending is not known in
		// advance, so it is found by prefix; exactly one file must match.
		File[] written = tmp.getRoot().listFiles((dir, name) -> name.startsWith("repair_missingVHResources_localhost_"));
		assertEquals(1, written.length);
		assertTrue(new String(Files.readAllBytes(written[0].toPath())).contains("values (hextoraw('" + oid + "'), -7"));
	}

	/** CheckDB's queue, which each session's search fills and the command empties. */
	@Test
	public void theQueueOfCheckDBServesOneReaderAndSeveralWriters() throws Exception {
		// One reader must take all 8000 items that four writers put, 2000 each; if the queue lost
		// an item or a wake-up, take would block and the reader would still be alive after the
		// join.
		final BlockingQueue queue = new BlockingQueue();
		for (int w = 0; w < 4; w++) {
			Thread writer = new Thread() {
				public void run() {
					try {
						for (int i = 0; i < 2000; i++) {
							queue.put(Integer.valueOf(i));
						}
					} catch (InterruptedException e) {
					}
				}
			};
			// Daemon threads cannot keep the JVM running if the queue hangs and the test fails.
			writer.setDaemon(true);
			writer.start();
		}
		Thread reader = new Thread() {
			public void run() {
				try {
					for (int i = 0; i < 8000; i++) {
						queue.take();
					}
				} catch (InterruptedException e) {
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
		// Waits at most 20 seconds; join returns as soon as the reader has taken all 8000 items.
		reader.join(20000);
		assertFalse(reader.isAlive());
	}

	@Test
	public void vgraphShowsTheSixTablesOfAnObject() throws IOException {
		// m1 and m2 check out a.txt in parallel and m2 changes it; massResolve resolves the
		// conflict and a second checkin of m2 follows, which yields version w.3 with a merge
		// relation back to w.1.
		String out = plain(ws("checkout a.txt m1;checkout a.txt m2;put " + file("b", "two") + " $wr;checkin m1;checkin m2;"
				+ "massResolve -type PredSucc -col /ws/dir/w;checkin m2;vgraph a.txt"));
		String graph = out.substring(out.indexOf(">vgraph"));
		// Each expected row starts after a newline, so it must open a line of its table: Version,
		// Relation, Conflict, VersionSetElement, History and Integration.
		for (String row : new String[] {"\nVersion\t/ws/dir/w.3\t", "\nRelation\tmerge\t/ws/dir/w.1\t/ws/dir/w.3\t",
				"\nConflict\t/ws/dir/w\t/ws/dir/w.2\t", "\nVersionSetElement\t/ws/dir/w.3\t/ws/dir/w\t", "\nHistory\t/ws/dir/w.3\t/ws/dir/w\t3\t",
				"\nIntegration\t/ws/dir/w\t/act/m2\t/ws/dir/w.3\t"}) {
			assertTrue(graph, graph.contains(row));
		}
	}

	@Test
	public void whereNamesTheWorkspacesHoldingAVersionOrItsSuccessors() throws IOException {
		ws("checkout a.txt w1;put " + file("b", "two") + " $wr;checkin w1;mcw /ws/dir/v");
		// The checked-in property holds a DAV:href with the /dtr prefix; removing the tags and the
		// prefix leaves the plain version path that where -versions takes.
		String version = lookup("/ws/dir/w/a.txt").getProperty(Xml.DAV, "checked-in").replaceAll("</?DAV:href>|/dtr", "");
		String out = run("where -activities w1;where -versions " + version + ";where -vcrs /ws/dir/w/a.txt");
		// Splitting on the line "localhost: /ws/dir/w" yields 4 pieces, so w is named exactly
		// three times, once by each where command.
		assertEquals(out, 4, out.split("\nlocalhost: /ws/dir/w\n").length);
		// The trailing newline makes /ws/dir/v match only as a whole entry at the end of a line.
		assertFalse(out, out.contains("/ws/dir/v\n"));
	}

	@Test
	public void dumpWorkspaceStatePrintsALinePerFile() throws IOException {
		String dump = tmp.getRoot().getPath().replace('\\', '/') + "/dump.csv";
		String out = ws("mkdir -cip s;put -cip " + file("b.txt", "bb") + " s/b.txt;dws /ws/dir/w;dws /ws/dir/w " + dump
				+ ";cws /ws/dir/w /ws/dir/c;dws /ws/dir/c");
		String oid = lookup("/ws/dir/w/s/b.txt").getProperty(Xml.XCM, "oid");
		// The start is 15 characters past the match, the length of ">dws /ws/dir/w\n", so the text
		// begins at the header; the end is the prompt of the dws that has a file argument, told
		// apart by the space after the path.
		String lines = out.substring(out.indexOf(">dws /ws/dir/w\n") + 15, out.indexOf("localhost:/ws/dir/w>dws /ws/dir/w "));
		assertTrue(lines, lines.startsWith("XCM:FullPath;XCM:OBJECTID;XCM:VERSIONID;XCM:CREATORNAME;XCM:ACTIVEVERSIONCREATEDIN;"));
		assertTrue(lines, lines.contains("\n/ws/dir/w/a.txt;") && lines.contains("\n/ws/dir/w/s/b.txt;" + oid + ";"));
		// The row for b.txt must carry creator admin, workspace /ws/dir/w and b.txt's own
		// content-MD5.
		assertTrue(lines, lines.contains(";admin;/ws/dir/w;2;" + lookup("/ws/dir/w/s/b.txt").getProperty(Xml.XCM, "content-MD5") + ";0;"));
		// A header plus one row each for a.txt and s/b.txt makes 3 lines, so the folder s gets no
		// row.
		assertEquals(3, lines.split("\n").length);
		// The file written for the dws with a target path must hold exactly the table printed to
		// the console.
		assertEquals(lines, new String(Files.readAllBytes(new File(dump).toPath())));
		// After cws copies w's state into c, the dump of c lists b.txt with the same object id as
		// in w.
		assertTrue(out, out.substring(out.lastIndexOf(">dws")).contains("\n/ws/dir/c/s/b.txt;" + oid + ";"));
	}

	// ------------------------------------------------------------------ rules

	@Test
	public void compareOfEqualSetsFindsNoDifferences() throws IOException {
		// Comparing a set with itself takes the "no differences" path in both forms, and their
		// messages differ: version sets for the plain form, workspaces for -bi.
		String out = ws("compare /ws/dir/w /ws/dir/w;compare -bi /ws/dir/w /ws/dir/w");
		assertTrue(out, out.contains("No differences found between the version sets /ws/dir/w and /ws/dir/w."));
		assertTrue(out, out.contains("No differences found between the workspaces /ws/dir/w and /ws/dir/w."));
	}

	@Test
	public void sqlTheStandInCannotRunAnswers400() {
		// A SELECT * on this table is answered with 400, which the console reports together with
		// the request's method and path.
		String out = type("sqlsearch \"SELECT * FROM PVC_DEVLINE\"\n");
		assertTrue(out, out.contains("Error: Unexpected response status 400 Bad Request for the request SEARCH /dtr/."));
	}
}
