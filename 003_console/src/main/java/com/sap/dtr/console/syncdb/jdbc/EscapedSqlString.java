package com.sap.dtr.console.syncdb.jdbc;

/**
 * A string escaped for a literal match in a SQL <code>LIKE</code> pattern,
 * to be used with <code>LIKE ? ESCAPE ?</code> and {@link #getEscapeSequence()}.
 * Only <code>%</code>, <code>_</code> and the escape character itself are escaped.
 */
public class EscapedSqlString {

	private static final char ESCAPE = '\\';

	private final String escapedString;

	public EscapedSqlString(String raw) {
		StringBuffer s = new StringBuffer(raw.length() + 8);
		for (int i = 0; i < raw.length(); i++) {
			char c = raw.charAt(i);
			if (c == '%' || c == '_' || c == ESCAPE) {
				s.append(ESCAPE);
			}
			s.append(c);
		}
		escapedString = s.toString();
	}

	public String getEscapedString() {
		return escapedString;
	}

	/** @return the escape character of the escaped string, for the <code>ESCAPE</code> clause */
	public static String getEscapeSequence() {
		return String.valueOf(ESCAPE);
	}
}
