/*
 * Pairs a session with a path and renders them as the session's display name, a colon, then the
 * path.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.deltav.Session;

class VersionSet {

  Session session;
  Path path;

  public VersionSet(Session session, Path path) {
    this.session = session;
    this.path = path;
  }

  @Override
  public String toString() {    
    return session.getDisplayName() + ":" + path.toString();
  }

}
