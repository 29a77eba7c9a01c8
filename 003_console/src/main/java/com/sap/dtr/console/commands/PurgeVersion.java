/*
 * Holds the data getVersionsToPurge reads for one version to purge: its server path, its path
 * inside the workspace, the object id used to reach deleted files, its sequence number and its
 * deleted flag. Nothing in the class changes these values after construction.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.console.basis.Path;

class PurgeVersion {
  private Path path;
  private String xcmPath;
  private String objectID;
  private int sequenceNumber;
  private boolean isDeleted;

  public PurgeVersion(Path path,
                      String xcmPath,
                      String objectID,
                      int sequenceNumber,
                      boolean isDeleted) {
    this.path = path;
    this.xcmPath = xcmPath;
    this.objectID = objectID;
    this.sequenceNumber = sequenceNumber;
    this.isDeleted = isDeleted;
  }

  public boolean isDeleted() {
    return isDeleted;
  }

  public String getObjectID() {
    return objectID;
  }

  public int getSequenceNumber() {
    return sequenceNumber;
  }

  public String getXcmPath() {
    return xcmPath;
  }

  public Path getPath() {
    return path;
  }

}
