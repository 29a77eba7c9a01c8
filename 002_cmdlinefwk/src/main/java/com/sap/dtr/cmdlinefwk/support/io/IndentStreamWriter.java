package com.sap.dtr.cmdlinefwk.support.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writer that indents every line by the current indent level times the
 * given number of spaces. The indent is written before the first character
 * of a line; the current column counts that pending indent.
 */
public class IndentStreamWriter extends Writer {

	private Writer out;
	private int spacesPerIndent;
	private int level;
	private int column;
	private boolean lineStart = true;

	public IndentStreamWriter(OutputStream out, int spacesPerIndent) {
		this.out = new OutputStreamWriter(out);
		this.spacesPerIndent = spacesPerIndent;
	}

	public void incrIndent() {
		level++;
	}

	public void decrIndent() {
		if (level > 0) {
			level--;
		}
	}

	/**
	 * Returns the column the next character is written to.
	 */
	public int getCurrentColumn() {
		return lineStart ? level * spacesPerIndent : column;
	}

	public void write(char[] cbuf, int off, int len) throws IOException {
		for (int i = off; i < off + len; i++) {
			char c = cbuf[i];
			if (c == '\n') {
				lineStart = true;
				column = 0;
			} else if (c != '\r') {
				if (lineStart) {
					for (int j = 0; j < level * spacesPerIndent; j++) {
						out.write(' ');
					}
					column = level * spacesPerIndent;
					lineStart = false;
				}
				column++;
			}
			out.write(c);
		}
	}

	public void flush() throws IOException {
		out.flush();
	}

	public void close() throws IOException {
		out.close();
	}
}
