/*
 * Command-line error for a session problem: a recorded session ID marks a session that was found
 * but invalid, a null ID one that was not found, so invalid() and notFound() always return
 * opposite results.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.cmdlinefwk.CommandLineException;

public class InvalidSessionException extends CommandLineException {

  private final String sessionID;
  
  public InvalidSessionException(String sessionID, String message) {
    super(message);
    this.sessionID = sessionID;
  }
  
  public InvalidSessionException(String message) {
    // The cast selects the String-ID constructor, since a bare null would match both two-argument
    // constructors.
    this((String)null, message);
  }
  
  public InvalidSessionException(String sessionID, String message, Exception cause) {
    super(message, cause);
    this.sessionID = sessionID;
  }
  
  public InvalidSessionException(String message, Exception cause) {
    this((String)null, message, cause);
  }
  
  public boolean invalid() {
    return sessionID != null;
  }
  
  public boolean notFound() {
    return sessionID == null;
  }
  
  public String getSessionID() {
    return sessionID;
  }
  
}
