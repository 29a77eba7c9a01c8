/*
 * Checks session handling and the basic resource commands, from navigation and file transfer to
 * properties, counting, search and HTTP tracing, against the in-process server, reading results
 * back through lookup. localFile writes the local input files into target/. The logon test drives
 * the Swing dialog from a helper thread started by fillLogon, and is skipped where no display
 * exists. Most tests run a script through run or type and match the printed text with contains or
 * regular expressions.
 */
package com.sap.dtr.console;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sap.dtr.console.deltav.SessionManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * The session and resource commands against the in-process stand-in.
 */
public class ResourceCommandsTest extends StandInTestBase {

	/**
	 * Writes the bytes to target/<name>, replacing an earlier file of that name, and returns it as
	 * a source for put.
	 */
	private static File localFile(String name, byte[] content) throws Exception {
		File file = new File("target/" + name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(content);
		out.close();
		return file;
	}

	@Test
	public void connectCreatesTheSessionAndWarnsOnAWrongPassword() {
		String out = ConsoleTestSupport.type(connect() + "\nconnect -id bad localhost:" + server.getPort() + " admin wrong\n");
		assertTrue(out, out.contains("localhost:/>"));
		// The connect with a wrong password still brings a prompt, but with the warning that the
		// session is not valid.
		assertTrue(out, out.contains("Warning: the session is not valid."));
	}

	/** Waits for the logon window, sets its text fields to the texts (null: as they are), leaves the password, presses OK. */
	private void fillLogon(final String[] texts) {
		Thread filler = new Thread() {
			public void run() {
				try {
					// Polls every 50 ms until the newest frame in Frame.getFrames() is visible,
					// taken to be the logon window.
					while (Frame.getFrames().length == 0 || !Frame.getFrames()[Frame.getFrames().length - 1].isVisible()) {
						Thread.sleep(50);
					}
					final Container frame = Frame.getFrames()[Frame.getFrames().length - 1];
					// The fields are changed on the event dispatch thread, as Swing requires, and
					// invokeAndWait holds the filler thread until OK has been pressed.
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							// The form's components are the children of the first component of the
							// frame's content pane, which the casts rely on.
							Component[] fields = ((Container) ((javax.swing.JFrame) frame).getContentPane().getComponent(0)).getComponents();
							int next = 0;
							for (int i = 0; i < fields.length; i++) {
								// next advances for each plain text field, password fields
								// excluded, so texts[n] goes to the n-th such field and a null
								// leaves it as it is; texts needs an entry for each such field.
								if (fields[i] instanceof JTextField && !(fields[i] instanceof JPasswordField) && texts[next++] != null) {
									((JTextField) fields[i]).setText(texts[next - 1]);
								}
							}
							for (int i = 0; i < fields.length; i++) {
								// The OK button is found by its action command, not by its label.
								if (fields[i] instanceof JButton && "ok".equals(((JButton) fields[i]).getActionCommand())) {
									((JButton) fields[i]).doClick();
								}
							}
						}
					});
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		filler.start();
	}

	@Test
	public void logonDialogCreatesASession() throws Exception {
		// Assume skips the test instead of failing it when there is no display.
		Assume.assumeFalse("logon needs a display", GraphicsEnvironment.isHeadless());
		// The fields receive host, port, user and session id; the password comes from -pass
		// secret.
		fillLogon(new String[] {"localhost", String.valueOf(server.getPort()), "admin", "L1"});
		String out = ConsoleTestSupport.run("logon -pass secret;pwd");
		assertTrue(out, out.contains("L1"));
		// Nulls keep host, port and user as the dialog shows them, and only the id changes to L2;
		// this logon passes no -pass, yet the password must still be secret.
		fillLogon(new String[] {null, null, null, "L2"});
		ConsoleTestSupport.run("logon -h localhost -p " + server.getPort());
		assertEquals("L2", SessionManager.getInstance().currentSession().getID());
		assertEquals("secret", SessionManager.getInstance().currentSession().getPassword());
	}

	@Test
	public void sessionsListValidateUseSaveAndLoad() throws Exception {
		String other = "connect -id S2 localhost:" + server.getPort() + " bob pw";
		String out = run(other + ";sessions;sessions -val;sessions use localhost;sessions save target/sessions.txt;"
				+ "sessions use S2;sessions load target/sessions.txt;S2:;pwd");
		// The listing marks the current session with "->", here S2, the last one connected.
		assertTrue(out, out.matches("(?s).*->\\s+S2\\s+localhost\\s+\\d+\\s+bob.*"));
		assertTrue(out, out.contains("valid"));
		assertEquals("bob", SessionManager.getInstance().currentSession().getUser());
		// After load and the switch to S2 the current user is bob, and loading the saved file adds
		// no duplicates: two sessions remain.
		assertEquals(2, SessionManager.getInstance().getSessions().length);
		String mode = PosixFilePermissions.toString(Files.getPosixFilePermissions(new File("target/sessions.txt").toPath()));
		// substring(3) drops the owner's rwx, so neither group nor others may read the file.
		assertFalse(mode, mode.substring(3).contains("r")); // it holds the passwords
	}

	@Test
	public void navigateWithLsCdCddAndPwd() {
		// Each cd prints the directory it left as $dir[0]; cd - goes back, cd -c creates the
		// missing /n, and cdd /a descends along the single chain of folders to /a/b/c.
		String out = run("mkdir /a;mkdir /a/b;mkdir /a/b/c;ls;cd /a;cd b;pwd;cd -;pwd;cd -c /n;pwd;cd /;cdd /a;pwd");
		assertTrue(out, out.contains("\tws/"));
		assertTrue(out, out.contains("cd b\n$dir[0]=/a\nlocalhost:/a/b>pwd\n/a/b\n"));
		assertTrue(out, out.contains("cd -\n$dir[0]=/a/b\nlocalhost:/a>pwd\n/a\n"));
		assertTrue(out, out.contains("pwd\n/n\n"));
		assertTrue(out, out.contains("cdd /a\n$dir[0]=/\nlocalhost:/a/b/c>pwd\n/a/b/c\n"));
		assertTrue(lookup("/n").isCollection());
	}

	@Test
	public void mkdirAndMcd() {
		String out = run("mkdir /m;mcd /m/n;pwd");
		assertTrue(out, out.contains("pwd\n/m/n\n"));
		assertTrue(lookup("/m/n").isCollection());
	}

	@Test
	public void putThenGetGivesTheSameBytes() throws Exception {
		// The bytes cycle through all 256 values, so a transfer that changed particular byte
		// values would fail the comparison.
		byte[] content = new byte[3000];
		for (int i = 0; i < content.length; i++) {
			content[i] = (byte) i;
		}
		File in = localFile("put.bin", content);
		run("put " + in.getPath() + " /f.bin;get /f.bin target/got.bin");
		assertArrayEquals(content, lookup("/f.bin").getContent());
		assertArrayEquals(content, Files.readAllBytes(new File("target/got.bin").toPath()));
		localFile("put.txt", "hello".getBytes());
		// get without a local target prints the content after a newline.
		assertTrue(run("put target/put.txt /h.txt;get /h.txt").contains("\nhello"));
		// The & in the name must survive the request and appear in the listing.
		assertTrue(run("put target/put.txt /a&b.txt;ls /").contains("\ta&b.txt"));
	}

	@Test
	public void inputReadsPipedText() {
		String out = type("input -t . /typed.txt\nfirst line\nsecond line\n.\nget /typed.txt\n");
		// input -t . reads lines up to the one holding only "."; lines typed with \n are stored
		// ending in \r\n.
		assertEquals("first line\r\nsecond line\r\n", lookup("/typed.txt").getContentAsString());
		assertTrue(out, out.matches("(?s).*first line\r?\nsecond line.*"));
	}

	@Test
	public void deleteFileFolderAndMissingPath() {
		// delete removes a file and an empty folder; a missing path gives the 404 error.
		String out = type("mkdir /d\nmkdir /d/e\ninput -t . /d/x.txt\nx\n.\ndelete /d/x.txt\ndelete /d/e\ndelete /missing\n");
		assertNull(lookup("/d/x.txt"));
		assertNull(lookup("/d/e"));
		assertTrue(out, out.contains("Error: Unexpected response status 404 Not Found for the request DELETE /dtr/missing."));
	}

	@Test
	public void propfindAndProppatchOfACustomProperty() {
		// -d 0 lists only /p, -d 1 adds /p/q with its displayname q, and -a binds the prefix my to
		// urn:my for both proppatch and propfind.
		String out = run("mkdir /p;mkdir /p/q;propfind -d 0 /p;propfind -d 1 /p DAV:displayname;propfind -propname /p;"
				+ "proppatch -a my=urn:my /p my:color=blue;propfind -a my=urn:my -d 0 /p my:color");
		assertTrue(out, out.contains("DAV:getlastmodified"));
		assertTrue(out, out.matches("(?s).*/p/q\\s+q.*"));
		assertTrue(out, out.contains("supports the following properties"));
		assertTrue(out, out.matches("(?s).*/p\\s+blue.*"));
		assertEquals("blue", lookup("/p").getProperty("urn:my", "color"));
		// -r removes the property instead of setting it.
		run("proppatch -a my=urn:my -r my:color /p");
		assertNull(lookup("/p").getProperty("urn:my", "color"));
	}

	@Test
	public void countWithAndWithoutParents() throws Exception {
		localFile("x.txt", "x".getBytes());
		String out = run("mkdir /c;mkdir /c/d;put target/x.txt /c/d/x.txt;count /c;count -noParents /c");
		// Splitting on the column header gives one piece per count table: tables[1] for count /c
		// and tables[2] for count -noParents, which drops /c, the folder with no file of its own.
		String[] tables = out.split("Files in Subtree");
		assertTrue(out, tables[1].matches("(?s)\\s+/c\\s+0\\s+1\\s+/c/d\\s+1\\s+1\\s+localhost.*\\s*"));
		assertTrue(out, tables[2].matches("(?s)\\s+/c/d\\s+1\\s+1\\s+localhost.*\\s*"));
	}

	@Test
	public void searchFindsMatchingPaths() throws Exception {
		localFile("x.txt", "x".getBytes());
		// The last argument is a path pattern; .*\.txt matches a.txt but not b.xml.
		String out = run("mkdir /s;mkdir /s/t;put target/x.txt /s/t/a.txt;put target/x.txt /s/t/b.xml;search -p DAV:getcontentlength /s .*\\.txt");
		// Starting at the search command leaves out the echoed puts, which name b.xml.
		String found = out.substring(out.indexOf("search"));
		assertTrue(out, found.contains("/s/t/a.txt"));
		assertFalse(out, found.contains("b.xml"));
	}

	@Test
	public void searchListsEachValueUnderItsResourceAndMarksDeletedFiles() throws Exception {
		String out = ws("checkout /ws/dir/w m;put " + file("b.txt", "b") + " $wr/b.txt;put " + file("c.txt", "c") + " $wr/c.txt;"
				+ "checkin m;delete -cip a.txt;search -p DAV:activity-version-set@DAV:version-name /act/m;search -id /ws/dir/w");
		String[] found = out.split(">search ");
		// The first search lists the two versions of m, one under /act/m and one on an indented
		// continuation row, each a /vh/ path with its version name.
		assertTrue(out, found[1].matches("(?s).*\n/act/m[ \t]+/vh/\\S+\t\\S+ *\n[ \t]+/vh/\\S+\t\\S+ *\n.*"));
		// -id on w marks a.txt, deleted just before, as deleted.
		assertTrue(out, found[2].matches("(?s).*\n/ws/dir/w/a.txt\\s[^\n]*deleted.*"));
	}

	@Test
	public void optionsListsTheFunctionalities() {
		// The functionalities must appear in this order: macro, revert, baseline.
		assertTrue(run("options").matches("(?s).*macro.*revert.*baseline.*"));
	}

	@Test
	public void webdetailsOpensTheReportUrl() {
		String out = run("mkdir /w;webdetails /w");
		assertTrue(out, out.contains("http://localhost:" + server.getPort() + "/dtr/system-tools/reports/ResourceDetails?path=/w"));
	}

	@Test
	public void debughttpRecordsTheExchangeOfLs() throws Exception {
		File folder = tmp.newFolder("httptrace");
		run("debughttp start 100000 " + folder.getPath() + ";ls;sat on;ls /ws;sat off;ls /ws;debughttp dump;debughttp stop");
		File[] dumps = folder.listFiles();
		// Only the last file listed in the trace folder is read.
		String dump = new String(Files.readAllBytes(dumps[dumps.length - 1].toPath()));
		assertTrue(dump, dump.contains("PROPFIND /dtr/ HTTP/1.1"));
		assertTrue(dump, dump.contains("HTTP/1.1 207 Multi-Status"));
		// split yields one more piece than there are matches, so subtracting 1 counts them:
		// exactly one request carries the marker.
		assertEquals(dump, 1, dump.split("SAP-SAT").length - 1);
		// The marked request of ls /ws must come before the unmarked one, in the order sat on, sat
		// off.
		assertTrue(dump, dump.matches("(?s).*PROPFIND /dtr/ws\\?SAP-SAT=scope-request;level-high HTTP.*PROPFIND /dtr/ws HTTP.*"));
	}

	@Test
	public void unknownUserMissingResourceDepthsAndProtectedProperty() throws Exception {
		localFile("x.txt", "x".getBytes());
		String out = ConsoleTestSupport.type("connect localhost:" + server.getPort() + " nobody secret\n");
		// An unknown user is reported with the same warning as a wrong password.
		assertTrue(out, out.contains("Warning: the session is not valid."));
		out = type("mkdir /r\nmkdir /r/s\nmkdir /r/s/t\npropfind -d 0 /r\npropfind -d 1 /r\npropfind -d inf /r\n"
				+ "propfind -d 0 /nothere\nput target/x.txt /r/x.txt\nproppatch /r/x.txt DAV:getcontentlength=5\n");
		// Splitting on "Resource" gives one piece per propfind table; counting the lines that
		// start with /r shows depth 0 lists 1 resource, depth 1 lists 2 and infinity 3.
		String[] tables = out.split("Resource");
		assertEquals(out, 1, tables[1].split("\n/r").length - 1);
		assertEquals(out, 2, tables[2].split("\n/r").length - 1);
		assertEquals(out, 3, tables[3].split("\n/r").length - 1);
		assertTrue(out, out.contains("404 Not Found for the request PROPFIND /dtr/nothere"));
		// The protected DAV:getcontentlength is refused, shown as <403 Forbidden> for that
		// property.
		assertTrue(out, out.contains("<403 Forbidden>"));
	}
}
