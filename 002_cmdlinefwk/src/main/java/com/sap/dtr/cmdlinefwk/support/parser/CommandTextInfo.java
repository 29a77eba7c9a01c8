/*
 * Classifies each character of a command line as escaped, inside double quotes or inside single
 * quotes. The constructor runs the StateMachine over the text once and stores one Attributes
 * record per index. getNextState defines the transitions, and performActionForState writes the
 * record for the character at currentIndex. The ESCAPED states are transient, so after marking the
 * escaped character the machine moves straight back to a quoted or unquoted state.
 */
package com.sap.dtr.cmdlinefwk.support.parser;

/**
 * This class parses the command line text and records for each character whether it
 * is escaped and whether it is inside single or double quotes.
 */
public class CommandTextInfo extends StateMachine {

    /**
     * Start state only. Any first character leads to OUTSIDE, so a leading quote or backslash is
     * treated as plain text.
     */
    private static int START = -1;
    
    private static int OUTSIDE = 0;
    // current character is the escape character for the next character, e.g. the backslash in \k
    private static int ESCAPE_OUTSIDE = 1;
    // the character preceding the current one is an escape character
    private static int ESCAPED_OUTSIDE = 2;
    /**
     * State of the opening single quote itself. Single quotes have no escape, and the next single
     * quote closes them.
     */
    private static int SINGLE_QUOTE_OPEN = 3;
    private static int INSIDE_SINGLE_QUOTES = 4;
    private static int DOUBLE_QUOTE_OPEN = 5;
    private static int ESCAPE_INSIDE_DOUBLE_QUOTES = 6;
    private static int ESCAPED_INSIDE_DOUBLE_QUOTES = 7;
    private static int INSIDE_DOUBLE_QUOTES = 8;

	/**
	 * One entry per character, the same length as the text. Empty text gives an empty array, and
	 * any index then is out of bounds.
	 */
	private Attributes[] attributes;

	/**
	 * Helper class used to mark some attributes that each character can have.
	 */
	private static class Attributes {
		boolean escaped;
		boolean insideDoubleQuotes;
		boolean insideSingleQuotes;
		
		public Attributes(boolean escaped, boolean insideDoubleQuotes, boolean insideSingleQuotes) {
			this.escaped = escaped;
			this.insideDoubleQuotes = insideDoubleQuotes;
			this.insideSingleQuotes = insideSingleQuotes;
		}
	}

	public CommandTextInfo(String commandLine) {
		super(START, commandLine);
		attributes = new Attributes[commandLine.length()];
		init();
	}

	public boolean isEscaped(int index) {
		return attributes[index].escaped;
	}

	public boolean isInsideDoubleQuotes(int index) {
		return attributes[index].insideDoubleQuotes;
	}

	public boolean isInsideSingleQuotes(int index) {
		return attributes[index].insideSingleQuotes;
	}

	private void init() {
		execute();
	}

	/**
	 * @see StateMachine#getNextState(int, char)
	 */
	protected int getNextState(int state, char ch) {
		if (state == START) {
			return OUTSIDE;
		} else if (state == OUTSIDE) {
			if (ch == '\\') {
				return ESCAPE_OUTSIDE;
			} else if (ch == '\'') {
				return SINGLE_QUOTE_OPEN;
			} else if (ch == '"') {
				return DOUBLE_QUOTE_OPEN;
			} else {
				return OUTSIDE;
			}
		} else if (state == ESCAPE_OUTSIDE) {
			return ESCAPED_OUTSIDE;
		} else if (state == ESCAPED_OUTSIDE) {
			return OUTSIDE;	
		} else if (state == SINGLE_QUOTE_OPEN) {
			if (ch == '\'') {
				return OUTSIDE;
			} else {
				return INSIDE_SINGLE_QUOTES;
			}
		} else if (state == INSIDE_SINGLE_QUOTES) {
			if (ch == '\'') {
				return OUTSIDE;
			} else {
				return INSIDE_SINGLE_QUOTES;
			}
		} else if (state == DOUBLE_QUOTE_OPEN) {
			if (ch == '"') {
				return OUTSIDE;
			} else if (ch == '\\') {
				return ESCAPE_INSIDE_DOUBLE_QUOTES;
			} else {
				return INSIDE_DOUBLE_QUOTES;
			}
		} else if (state == ESCAPE_INSIDE_DOUBLE_QUOTES) {
			return ESCAPED_INSIDE_DOUBLE_QUOTES;
		} else if (state == ESCAPED_INSIDE_DOUBLE_QUOTES) {
			return INSIDE_DOUBLE_QUOTES;
		} else if (state == INSIDE_DOUBLE_QUOTES) {
			if (ch == '"') {
				return OUTSIDE;
			} else if (ch == '\\') {
				return ESCAPE_INSIDE_DOUBLE_QUOTES;
			} else {
				return INSIDE_DOUBLE_QUOTES;
			}
		} else {
			throw new IllegalStateException("State " + state + " is not recognized");
		}
	}

	/**
	 * @see StateMachine#isTransientState(int)
	 */
	protected boolean isTransientState(int state) {
		return state == ESCAPED_OUTSIDE || state == ESCAPED_INSIDE_DOUBLE_QUOTES;
	}

	/**
	 * @see StateMachine#performActionForState(int, char)
	 */
	protected void performActionForState(int state, char ch) {
		// Runs for the state entered by each character and for each transient state. For x "a\"b",
		// the backslash at index 4 is inside quotes but not escaped, the quote at index 5 is
		// escaped and inside, and the quotes at 2 and 7 are neither.
		attributes[currentIndex()] = getAttributesForState(state);
	}

	private Attributes getAttributesForState(int state) {
		boolean escaped = state == ESCAPED_OUTSIDE || state == ESCAPED_INSIDE_DOUBLE_QUOTES;
		boolean insideDoubleQuotes = state == ESCAPE_INSIDE_DOUBLE_QUOTES ||
									 state == ESCAPED_INSIDE_DOUBLE_QUOTES ||
									 state == INSIDE_DOUBLE_QUOTES;
		boolean insideSingleQuotes = state == INSIDE_SINGLE_QUOTES;
		return new Attributes(escaped, insideDoubleQuotes, insideSingleQuotes);
	}


}
