package com.sap.dtr.client.lib.protocol;

import java.net.URL;

/**
 * Encapsulates the aspects of authenticating the client at the server that are necessary for a
 * special authentication method.
 */

public interface IAuthenticator
{
  /**
   * Returns the identifier of an authentication scheme supported by this authenticator.
   */
  public String getAuthenticationScheme();

  /**
   * Returns the session that this authenticator belongs to.
   */
  public ISessionContext getSessionContext();

  /**
   * Instructs this authenticator to provide the necessary information for authenticating the user
   * at the server. The method can be expected to be called during sending a request for every URL
   * that returns HTTP status "401" for send requests.
   *
   * @param url
   *              The url to which the request ultimately should be sent.
   * @param request
   *              A new request to which presumably the authentication information is to be added.
   */
  public void applyCredentials(URL url, IRequest request);

  /**
   * Configures or updates some stored credentials
   * based on the response provided to this method.
   * This method is usually be called only once for a URL/IAuthenticator and Session combination,
   * namely if the authenication has been successfull. If so the credentials used last time
   * obtained from applyCredentials are correct and can be reused.
   * If some stored credentials cannot be reused, internal state should be reset using
   * the method reset().
   *
   * @param response
   *              The response to the request that carried the credentials.
   */
  public void setupCredentials(IResponse response);

  /**
   * Resets internal state.
   */

  public void reset();

  /**
   * @return false if this authenticator is for server authentication, true if it is for proxy authentication.
   */

  public boolean forProxyAuthentication();
}
