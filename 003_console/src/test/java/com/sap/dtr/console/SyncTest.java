package com.sap.dtr.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sap.dtr.console.syncdb.Database;
import com.sap.dtr.standin.Xml;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Mount points and sync through the console against the stand-in, each test with its own
 * sync database (syncdb.location).
 */
public class SyncTest extends StandInTestBase {

	@Before
	public void useNewSyncDb() throws Exception {
		// Derby writes its error log to target/derby.log instead of its default place.
		System.setProperty("derby.stream.error.file", "target/derby.log");
		// At this point the property still names the previous test's database, or is unset and
		// falls back to "syncdb", so that database is stopped before the location changes.
		closeSyncDb();
		// This is set before any console command runs, so the test's first mount or sync creates
		// its database inside this test's temporary folder, which JUnit deletes afterwards.
		System.setProperty("syncdb.location", new File(tmp.getRoot(), "syncdb").getPath());
	}

	/** Shuts the sync database down; Database keeps its connection in static fields, so the next use opens it anew. */
	@After
	public void closeSyncDb() throws Exception {
		// The default "syncdb" matches the one used in the before-step, so stopping also works
		// when no test has set the property yet.
		Database.stop(System.getProperty("syncdb.location", "syncdb"));
		// Resetting both static fields means a later command, such as the lsmp in
		// theMountPointOutlivesARestart, must open the database named by syncdb.location again
		// instead of reusing the old connection.
		setDatabaseField("isStarted", Boolean.FALSE);
		setDatabaseField("connection", null);
	}

	/**
	 * getDeclaredField finds the field of Database whatever its access, setAccessible lifts the
	 * access check, and set with a null target writes the static field.
	 */
	private static void setDatabaseField(String name, Object value) throws Exception {
		Field f = Database.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Creates /ws/d/w with a.txt and src/b.txt, src/c.txt, mounts it at local as mp, then runs the script. */
	private String mounted(String script) throws IOException {
		// Each -cip step is one check-in, in this order: a.txt is ISN 1, src is 2, src/b.txt is 3
		// and src/c.txt is 4. The ISNs asserted later depend on this, for example syncedToIsn=4
		// after a sync of src.
		return run("mkdir /ws/d;mcw /ws/d/w;put -cip " + file("a", "one") + " a.txt;mkdir -cip src;put -cip " + file("b", "two")
				+ " src/b.txt;put -cip " + file("c", "three") + " src/c.txt;mount /ws/d/w " + local("local") + " mp;" + script);
	}

	/**
	 * Console paths use forward slashes, so the platform separator is replaced, as in the base
	 * class's file.
	 */
	private String local(String path) {
		return new File(tmp.getRoot(), path).getPath().replace('\\', '/');
	}

	private String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(local(path)).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void mountStoresTheMountPointOnceByName() throws IOException {
		String out = mounted("lsmp");
		assertTrue(out, out.contains("Created mount point mp."));
		// lsmp separates its columns with tabs, and the name mp is followed by two padding spaces.
		assertTrue(out, out.contains("mp  \t" + local("local") + "\tlocalhost:" + server.getPort() + "\t/ws/d/w"));
		// type is used rather than run because run throws the first error while type prints it, so
		// the duplicate name's message can be checked.
		out = type("mount /ws/d/w " + local("other") + " mp\n");
		assertTrue(out, out.contains("Error: A mount point named mp already exists."));
	}

	@Test
	public void syncWritesTheFilesThenOnlyTheChangesWithTheDeletion() throws IOException {
		mounted("sync /ws/d/w mp");
		assertEquals("one", read("local/a.txt"));
		assertEquals("three", read("local/src/c.txt"));
		// The new run uses the same sync database, so this sync is incremental. The checkin of
		// a.txt is ISN 5, src/n.txt is 6 and deleting src/c.txt is 7.
		String out = run("cd /ws/d/w;checkout a.txt;put " + file("a2", "changed") + " $wr;checkin $act;put -cip "
				+ file("n", "new") + " src/n.txt;delete -cip src/c.txt;sync -v /ws/d/w mp");
		// Only the changed and new files are listed, and the deleted c.txt is removed locally
		// without a line. The expected time comes from the integration resource /int/<workspace
		// oid>_7, which belongs to ISN 7.
		assertTrue(out, out.contains(">sync -v /ws/d/w mp\n/a.txt\n/src/n.txt\n$syncedToIsn=7\n$syncedToTime="
				+ lookup("/int/" + lookup("/ws/d/w").getProperty(Xml.XCM, "oid") + "_7").getProperty(Xml.DAV, "getlastmodified") + "\n"));
		assertEquals("changed", read("local/a.txt"));
		assertEquals("new", read("local/src/n.txt"));
		assertFalse(new File(local("local/src/c.txt")).exists());
	}

	@Test
	public void aSubFolderSyncsAloneAndAMountedFolderIntoItsLocalFolder() throws IOException {
		// The subfolder sync lists only src's files and reaches ISN 4, so the following full sync
		// lists only a.txt. mp2 mounts src itself, so b.txt lands directly in l2.
		String out = mounted("sync -v /ws/d/w/src mp;sync -v /ws/d/w mp;mount /ws/d/w/src " + local("l2") + " mp2;sync /ws/d/w/src mp2");
		assertTrue(out, out.contains(">sync -v /ws/d/w/src mp\n/src/b.txt\n/src/c.txt\n$syncedToIsn=4"));
		assertTrue(out, out.contains(">sync -v /ws/d/w mp\n/a.txt\n"));
		assertEquals("two", read("local/src/b.txt"));
		assertEquals("two", read("l2/b.txt"));
	}

	@Test
	public void aSubFolderSyncLeavesTheChangesOfASiblingWithTheSamePrefixToItsOwnSync() throws IOException {
		// src2 starts with the same letters as src. The sync of /ws/d/w/src must leave the change
		// to src2/d.txt unsynced, so the later sync of src2 still writes it.
		mounted("mkdir -cip src2;put -cip " + file("d", "four") + " src2/d.txt;sync /ws/d/w mp;checkout src2/d.txt;put "
				+ file("d2", "changed") + " $wr;checkin $act;checkout src/b.txt;put " + file("b2", "new") + " $wr;checkin $act;"
				+ "sync /ws/d/w/src mp;sync /ws/d/w/src2 mp");
		assertEquals("new", read("local/src/b.txt"));
		assertEquals("changed", read("local/src2/d.txt"));
	}

	@Test
	public void unmountKeepsTheLocalFilesUnlessAskedToRemoveThem() throws IOException {
		// mp is unmounted plainly and mp2 with -r, so local must remain and l2 must be gone.
		String out = mounted("sync /ws/d/w mp;mount /ws/d/w " + local("l2") + " mp2;sync /ws/d/w mp2;unmount mp;unmount -r mp2;lsmp");
		assertTrue(out, out.contains("Deleted mount point mp.\n") && out.contains("Deleted mount point mp2.\n"));
		// The header is followed directly by a line starting with localhost, so no mount point
		// rows remain.
		assertTrue(out, out.contains(">lsmp\nName\tLocal Folder\tHost:Port\tRemote Path\tWorkspace\nlocalhost"));
		assertEquals("one", read("local/a.txt"));
		assertFalse(new File(local("l2")).exists());
	}

	@Test
	public void aDeletedFolderIsRemovedWithItsFiles() throws IOException {
		// Deleting the folder with -cip is a single change, and the next sync removes local/src
		// together with its two files.
		mounted("sync /ws/d/w mp;delete -cip /ws/d/w/src;sync /ws/d/w mp");
		assertFalse(new File(local("local/src")).exists());
		assertEquals("one", read("local/a.txt"));
	}

	@Test
	public void whatIsIntegratedFromAnotherWorkspaceIsSynced() throws IOException {
		// Integrating the property list p makes ISN 1 of w2, so the first sync of w2 gets all
		// three files at syncedToIsn=1. Activity x changes a.txt in w, and integrating it into w2
		// makes ISN 2, so the second sync lists only a.txt.
		String out = mounted("mkworkspace /ws/d/w2;mkproplist -w /ws/d/w -p -c p;integrate /prop/p /ws/d/w2;mount /ws/d/w2 "
				+ local("l2") + " mp2;sync -v /ws/d/w2 mp2;checkout /ws/d/w/a.txt x;put " + file("a2", "changed")
				+ " $wr;checkin x;integrate /act/x /ws/d/w2;sync -v /ws/d/w2 mp2");
		assertTrue(out, out.contains(">sync -v /ws/d/w2 mp2\n/a.txt\n/src/b.txt\n/src/c.txt\n$syncedToIsn=1\n"));
		assertTrue(out, out.contains(">sync -v /ws/d/w2 mp2\n/a.txt\n$syncedToIsn=2\n"));
		assertEquals("changed", read("l2/a.txt"));
		assertEquals("three", read("l2/src/c.txt"));
	}

	@Test
	public void theMountPointOutlivesARestart() throws Exception {
		// pwd is only there so that mounted runs. Closing the database afterwards acts as a
		// restart, and the new run's lsmp must find mp in the stored database.
		mounted("pwd");
		closeSyncDb();
		String out = run("lsmp");
		assertTrue(out, out.contains("mp  \t" + local("local")));
	}
}
