package com.sap.dtr.client.lib.protocol.session;

import com.sap.dtr.client.lib.protocol.ISessionContext;

/**
 * A session given by a user name and a password, which a connection sends with HTTP Basic
 * authentication.
 */
public class SessionContext implements ISessionContext
{
  private String user;

  private String password;

  /**
   * Creates a session.
   *
   * @param user the name of the user.
   * @param password the password of the user.
   */
  public SessionContext( String user, String password )
  {
    this.user = user;
    this.password = password;
  }

  /**
   * @see com.sap.dtr.client.lib.protocol.ISessionContext#getUser()
   */
  public String getUser()
  {
    return user;
  }

  /**
   * @see com.sap.dtr.client.lib.protocol.ISessionContext#getPassword()
   */
  public String getPassword()
  {
    return password;
  }
}
