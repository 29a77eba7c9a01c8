package com.sap.dtr.cmdlinefwk.support.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>This class reads and tokenizes the command-line text entered by the user.</p>
 * 
 * <p>The grammar recognized by the parser is as follows:
 * <pre>
 * COMMAND ::= TOKEN+
 * TOKEN ::= '-'IDENTIFIER | '"'.*'"' | [^whitespace]+
 * </pre>
 * where IDENTIFIER is a Java identifier, '*' means repetition, '+' is at least once and | is alternation.
 * </p>
 */
class LexicalAnalyzer {

	final static char OPTION_PREFIX = '-';
	final static char QUOTE = '"';
	final static char ESCAPE = '\\';

	private String commandLineText;
	
	private int nextChIndex = 0;
	/**
	 * Allows a one-character pushback. The pushed-back character is reread from nextChIndex - 1.
	 */
	private boolean pushedBack;
	
	LexicalAnalyzer(String commandLineText) {
		this.commandLineText = commandLineText;
	}
	
	/**
	 * Past the end of the text, exactly one synthetic blank is returned and the index still
	 * advances. This flushes the last token and makes hasMoreChars false. For "ab" (length 2), the
	 * blank is read at index 2, the index becomes 3, and 3 <= 2 stops the loop.
	 */
	private char nextCh() {
		if (pushedBack) {
			pushedBack = false;
			return commandLineText.charAt(nextChIndex - 1);
		} else if (nextChIndex < commandLineText.length()) {
			return commandLineText.charAt(nextChIndex++);
		} else {
			// one trailing blank terminates the last token
			nextChIndex++;
			return ' ';
		}
	}
	
	private void pushBackLastChar() {
		pushedBack = true;
	}
	
	private boolean hasMoreChars() {
		return nextChIndex <= commandLineText.length();
	}
	
	Token[] tokenize()  throws LexicalAnalyzerException {

		StringBuffer s = null;
		List tokens = new ArrayList();
		// State 0 is between tokens, 1 is an option name, 2 is a quoted string and 3 is an
		// unquoted string.
		int state = 0;
		boolean escapedChar = false;

		while (hasMoreChars()) {
			char ch = nextCh();
			if (state == 0) {
				if (Character.isWhitespace(ch)) {
					// ignore whitespace chars in between tokens
				} else if (ch == OPTION_PREFIX) {
					state = 1;
					s = new StringBuffer();
				} else if (ch == QUOTE) {
					s = new StringBuffer();
					state = 2;
				} else { // this starts an unquoted string (which cannot contain spaces)
					s = new StringBuffer();
					s.append(ch);
					state = 3;
				}
			} 
			
			else if (state == 1) {
				if (s.length() == 0) {
					// A '-' followed by whitespace, a digit or the end of text is an error,
					// because none of these can start a Java identifier.
					if (Character.isJavaIdentifierStart(ch)) {
						s.append(ch);
					} else {
						throw new LexicalAnalyzerException("Character '" + ch + "' can not be used as the beggining of an option name");
					}
				} else {
					if (Character.isJavaIdentifierPart(ch)) {
						s.append(ch);
					} else {
						// The option name ends at the first non-identifier character. That
						// character is pushed back and starts the next token, so "-a=b" yields
						// option "a" and literal "=b".
						tokens.add(new Token(Token.OPTION_NAME, s.toString()));
						pushBackLastChar();
						state = 0;
					}
				}
			} 
			
			else if (state == 2) {
				// Inside quotes a backslash makes the next character literal and is itself
				// dropped. The synthetic trailing blank cannot close a quote, so an unterminated
				// string is reported after the loop.
				if (escapedChar) {
					s.append(ch);
					escapedChar = false;
				} else if (ch == ESCAPE) {
					escapedChar = true;
				} else if (ch == QUOTE) {
					// An empty pair of quotes yields an empty string literal.
					tokens.add(new Token(Token.STRING_LITERAL, s.toString()));
					state = 0;
				} else {
					s.append(ch);
				}
			}

			else if (state == 3) {
				// Unquoted strings end only at whitespace. Quotes, '-' and backslashes inside them
				// are kept literally.
				if (Character.isWhitespace(ch)) {
					tokens.add(new Token(Token.STRING_LITERAL, s.toString()));
					pushBackLastChar();
					state = 0;
				} else {
					s.append(ch);
				}				
			}

			else {
				throw new IllegalStateException("Lexical Analyzer state '" + state + "' not recognized");
			}
		}
		
		if (state == 2) {
			throw new LexicalAnalyzerException("Quoted string is not terminated by a closing '" + QUOTE + "'");
		}
		
		return (Token[]) tokens.toArray(new Token[tokens.size()]);
	}

}
