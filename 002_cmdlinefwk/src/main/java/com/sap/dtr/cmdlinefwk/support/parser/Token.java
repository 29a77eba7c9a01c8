/*
 * Pairs a token type with its text; LexicalAnalyzer produces these and the parser consumes them.
 */
package com.sap.dtr.cmdlinefwk.support.parser;

class Token {
	
	final static int STRING_LITERAL = 0;
	final static int OPTION_NAME = 1;
	
	private String s;
	private int type;

	Token(int type, String s) {
		this.type = type;
		this.s = s;
	}

	int getType() {
		return type;
	}
	
	String getString() {
		return s;
	}

	public String toString() {
		if (type == STRING_LITERAL) {
			return "STRING_LITERAL: \"" + s + "\"";
		} else if (type == OPTION_NAME) {
			return "OPTION_NAME: \"" + s + "\"";
		} else {
			// Any other type prints just the text.
			return s;
		}
	}
	
}
