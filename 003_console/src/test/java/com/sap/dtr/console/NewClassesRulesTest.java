/*
 * Unit tests for the codecs, the chunked-body reader and the LIKE escaping, with no server
 * involved.
 */
package com.sap.dtr.console;

import static org.junit.Assert.assertEquals;

import com.sap.dtr.console.basis.Codecs;
import com.sap.dtr.console.io.UnchunkingInputStream;
import com.sap.dtr.console.syncdb.jdbc.EscapedSqlString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

/**
 * The rules of the added classes that the console's jobs rest on.
 */
public class NewClassesRulesTest {

	@Test
	public void urlEncodingKeepsPathCharactersAndBase64RoundTrips() {
		// Spaces, non-ASCII text as UTF-8 bytes and the characters & = + ? # are escaped, while /
		// $ : _ stay as they are.
		assertEquals("/dtr/a%20b/%C3%A4/$c_0:wr$/x%26y%3D1%2B%3F%23", Codecs.URLEncode("/dtr/a b/\u00e4/$c_0:wr$/x&y=1+?#", "UTF8"));
		String credentials = "Administrator:p\u00e4ss:word-that-is-rather-long-so-that-a-mime-encoder-would-break-it";
		String encoded = Codecs.base64Encode(credentials);
		assertEquals(-1, encoded.indexOf('\n'));
		assertEquals(credentials, Codecs.base64Decode(encoded));
		assertEquals(null, Codecs.base64Decode(Codecs.base64Encode(null)));
	}

	@Test
	public void unchunkingStopsAtTheEndOfTheBody() throws Exception {
		// Chunks of 5 and 7 bytes, a chunk extension, a zero chunk and a trailer, followed by the
		// bytes of a next response that must stay unread.
		InputStream in = new ByteArrayInputStream("5;ext=1\r\nhello\r\n7\r\n, world\r\n0\r\nX-Trailer: t\r\n\r\nHTTP/1.1 200 OK".getBytes());
		InputStream body = new UnchunkingInputStream(in);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int b;
		while ((b = body.read()) != -1) {
			out.write(b);
		}
		body.close();
		assertEquals("hello, world", out.toString());
		byte[] rest = new byte[15];
		assertEquals(15, in.read(rest));
		assertEquals("HTTP/1.1 200 OK", new String(rest));
	}

	@Test
	public void escapedSqlStringEscapesOnlyLikeWildcards() {
		String e = EscapedSqlString.getEscapeSequence();
		// "/ws/a_b/%c\d" becomes "/ws/a\_b/\%c\\d".
		assertEquals("/ws/a" + e + "_b/" + e + "%c" + e + e + "d", new EscapedSqlString("/ws/a_b/%c" + e + "d").getEscapedString());
	}
}
