package com.sap.dtr.cmdlinefwk.support.io;

import java.io.ByteArrayOutputStream;

/**
 * This is an implementation of {@link com.sap.dtr.cmdlinefwk.ICommandLineResponseWriter} that stores the output
 * as a String.
 */
public class StringCommandLineResponseWriter extends BaseCommandLineResponseWriter {

	private ByteArrayOutputStream out = new ByteArrayOutputStream();

	public StringCommandLineResponseWriter() {
		initialize(out);
	}

	public String toString() {
		// The bytes are decoded with the platform default charset. The result holds everything
		// written so far.
		return new String(out.toByteArray());
	}

}
