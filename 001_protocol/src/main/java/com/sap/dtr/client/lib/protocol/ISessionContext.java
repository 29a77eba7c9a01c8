package com.sap.dtr.client.lib.protocol;

/**
 * The session of a user at the server: the credentials that a connection sends with each
 * request.
 */
public interface ISessionContext
{
  /**
   * Returns the name of the user, or null for an anonymous session.
   */
  public String getUser();

  /**
   * Returns the password of the user.
   */
  public String getPassword();
}
