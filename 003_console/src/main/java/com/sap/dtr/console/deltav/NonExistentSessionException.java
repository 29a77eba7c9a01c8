/*
 * Command-line exception whose message comes from a localized template with the given session ID
 * formatted into its first placeholder.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.cmdlinefwk.CommandLineException;

import java.text.MessageFormat;

/**
 * Signals a nonexistent session.
 */
public class NonExistentSessionException extends CommandLineException {
  public NonExistentSessionException(String sessionID) {
    super(MessageFormat.format(Messages.getString("NonExistentSessionException.SessionNotDefined_Exception"), new Object[] { sessionID})); //$NON-NLS-1$
  }
}
