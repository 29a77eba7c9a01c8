/*
 * Checks that the interactive console prints parser errors as "Error: " lines instead of throwing,
 * and how a boolean option spec matches its full name, short name and "no"-prefixed name into a
 * shared value map.
 */
package com.sap.dtr.cmdlinefwk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.dtr.cmdlinefwk.support.BooleanOptionSpec;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Parser errors and option matching.
 */
public class ParserRulesTest {

	@Test
	public void parserErrors() {
		String out = TestAppsTest.runConsole("vars -bogus\nvars -s\ntiming on off\ntiming\nvars \"unterminated\n");
		assertTrue(out, out.contains("Error: Option 'bogus' is not supported"));
		assertTrue(out, out.contains("Error: Quoted string is not terminated by a closing '\"'"));
		// Each of the five input lines gives exactly one error; splitting on "Error: " yields one
		// more piece than there are matches, hence the minus one.
		assertEquals(out, 5, out.split("Error: ").length - 1);
	}

	@Test
	public void booleanOptionNamedWithNoPrefix() {
		BooleanOptionSpec spec = new BooleanOptionSpec("noParents", "np", false, "d");
		Map values = new HashMap();
		assertTrue(spec.matches(new Option("noParents", null), values));
		assertEquals(Boolean.TRUE, values.get("noParents"));
		assertTrue(spec.matches(new Option("np", null), values));
		assertEquals(Boolean.TRUE, values.get("noParents"));
		// The "no" prefix in front of "noParents" stores FALSE under the spec's own name, even
		// though that name already starts with "no".
		assertTrue(spec.matches(new Option("nonoParents", null), values));
		assertEquals(Boolean.FALSE, values.get("noParents"));
	}
}
