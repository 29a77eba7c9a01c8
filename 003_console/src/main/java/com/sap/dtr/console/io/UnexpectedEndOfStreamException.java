/*
 * An IOException whose localized message is formatted with the expected byte count as the first
 * argument and the count actually read as the second.
 */
package com.sap.dtr.console.io;

import java.io.IOException;
import java.text.MessageFormat;

public class UnexpectedEndOfStreamException extends IOException {
	
	public UnexpectedEndOfStreamException(int expectedByteCount, int readByteCount) {
		super(MessageFormat.format(
			Messages.getString("UnexpectedEndOfStreamException.UnexpectedEndOfStream_Exception"), //$NON-NLS-1$
			new Integer(expectedByteCount),
			new Integer(readByteCount)));
	}

}
