package com.sap.dtr.client.lib.protocol;

/**
 * Allows application specific monitoring of each protocol message sent thru the IConnection
 * to the host. Usually to implement a monitor tool that logs the messages.
 */
public interface IConnectionMonitor
{
  
  /**
   * Is called by the connection after it has initiated an HTTP request  
   * by calling initializeForSend( IConnectionTemplate ), just before 
   * the request is sent. 
   * 
   * @param connection the connection from which the request is sent.
   * @param request the request sent.
   */
  public void beforeSend( IConnection connection, IRequest request );

  /**
   * Is called by the connection after a response to its HTTP request has arrived, 
   * before the actual response body is read.
   * 
   * @param connection the connection from which the respone has arrived.
   * @param response the response that has arrived.  
   */
  public void afterReceive( IConnection connection, IResponse response );
  
}
