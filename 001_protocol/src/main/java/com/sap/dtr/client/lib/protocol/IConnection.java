package com.sap.dtr.client.lib.protocol;

import java.io.IOException;

/**
 * Represents a connection over some kind of protocol (usually the HTTP protocol) to the server,
 * which is used for exchanging a stream of requests and responses.
 * <br><br>
 * There are two modes of sending requests via a connection (see also <link>IRequest</link>):
 * <ol>
 *   <li> Open/close mode: The connection is open()-ed. Then requests can be send with the method
 *   send(IRequest). Pipelining is used - responses are available to be read even before
 *   <code>send(IRequest)</code> returns. After all requests are send, the connection can be closed
 *   with close().
 *   <li> Session mode: Send requests directly with send(IRequest). Different threads may access
 *   the connection for sending requests to the host, but returned responses should be read
 *   each before the next request is done (no pipelining). Usually a new connection is established
 *   for every request.
 * </ol>
 */
public interface IConnection extends IConnectionTemplate
{
  /**
   * Defines the the timeout value for the connection's socket. Affects also these of pooled
   * connections.
   */
  public void setSocketReadTimeout(int timeout);

  /**
   * Specifies a number of repetitions for sending the same request after IO errors (for example,
   * at socket reads).
   */
  public void setRequestRepetitions(int number, boolean repeatIfDataWasSent);

  /**
   * Establishes a TCP/IP connection to the host.
   * Before using the connection, check whether it is really open with isOpen().
   *
   * @throws IOException   If the initialization of the connection failed. The basic reason for this
   *                       might be for example a unknown or unreachable host.
   */
  public void open() throws IOException;

  /**
   * Closes this connection with the TCP/IP socket. This method can be called from another thread
   * to interrupt the receive for a pending response. Errors occuring have to be
   * handled and will be reported by the send-methods.
   *
   * BUGS: Pending requests/responses are not affected thru this call. Should be cleaned manually
   * thru IRequest.setCancelled and IResponse.skipEntityData().
   */
  public void close();

  /**
   * Sends a request thru an existing connection and parses the response.
   *
   * @param request   The request to be sent to the host.
   *
   * @return  The response received from the host or null, if an error occured. While
   *          receiving or sending the request a break might occur. As
   *          long as the <code>{@link com.sap.dtr.client.lib.protocol.IRequest} interruptRequest()
   *          }</code>
   *          method is not called to cancel the request, the connection will automatically resend
   *          the request. Otherwise the <code>IResponse</code> instance will be returned with a
   *          status set to <code>IResponse.CANCELLED</code>.
   *
   * @throws IOException    If a network error occurs during sending or receiving of the request.
   * @throws HTTPException  If the data stream is out of sync with an HTTP response stream or with
   *                        this protocol.
   * @throws ProtocolViolationException   If the request cannot be send because of incorrect stream content.
   */
  public IResponse send(IRequest request) throws IOException, HTTPException;

  /**
   * Sends a request thru an existing connection and parses the response.
   *
   * @param request   The request to be sent to the host.
   *
   * @param receiveAfterBreak   Conditionally specify, if the request is to be sent afresh even
   *                            if an IOException will occur at the connection.
   *
   * @return  The response received from the host or null, if an error occured. In this case the
   *          <code>IResponse</code> instance will be returned with a status set to
   *          {@link com.sap.dtr.client.lib.protocol#ERROR} or
   *          {@link com.sap.dtr.client.lib.protocol#CANCELLED}}.
   *
   * @throws IOException    If a network error occurs during sending or receiving of the request.
   * @throws HTTPException  If the data stream is out of sync with an HTTP response stream or with
   *                        this protocol.
   * @throws ProtocolViolationException   If the request cannot be send because of incorrect stream content.
   */
  public IResponse send(IRequest request, boolean receiveAfterBreak)
          throws IOException, HTTPException;

  /**
   * This method is used to follow redirect responses from the host. It resends the
   * original request instructed by the old response to the new URL obtained from the
   * current redirect response with the possibility to modify exiting and adding new headers.
   * <br><br>
   * <b>Note:</b> This method shall be used only to send the
   * same request with a new URL.
   * Modifications to the original request will not be reflected when sending a new one thus leading to
   * unpredictible and wrong behavior.
   *
   * @param orgResponse response from the host. Assumption: The response is some sort of redirect
   *                      response - indicated by a status value different than
   *                      <code>{@link com.sap.dtr.client.lib.protocol#OK}</code> and a 'Location:' field.
   *
   * @return  The response received from the host or null, if an error occured. In this case the
   *          <code>IResponse</code> instance will be returned with a status set to
   *          {@link com.sap.dtr.client.lib.protocol#ERROR}.
   *
   * @throws IOException    If a network error occurs during resending or receiving of the request.
   * @throws HTTPException  If the data stream is out of sync with an HTTP response stream, or
   *                        with this protocol.
   * @throws ProtocolViolationException   If the request cannot be send because of incorrect stream content.
   */
  public IResponse redirect(IResponse orgResponse) throws IOException, HTTPException;

  /**
   * Similarily to redirect(IResponse), it resends the
   * original request instructed by the old response to the new URL obtained from the
   * current redirect response with the possibility to modify exiting and adding new headers.
   * <br><br>
   * <b>Note:</b> This method shall be used only to send the
   * same request with a new URL.
   * Modifications to the original request will not be reflected when sending a new one thus leading to
   * unpredictible and wrong behavior.
   *
   * @param orgResponse   response from the host. Assumption: The response is some sort of redirect
   *                      response - indicated by a status value different than
   *                      <code>{@link com.sap.dtr.client.lib.protocol#OK}</code> and a 'Location:' field.
   *
   * @param receiveAfterBreak   Conditionally specify, if the request is to be sent afresh even
   *                            if an IOException will occur at the connection.
   *
   * @return  The response received from the host or null, if an error occured. In this case the
   *          <code>IResponse</code> instance will be returned with a status set to
   *          {@link com.sap.dtr.client.lib.protocol#ERROR} or
   *          {@link com.sap.dtr.client.lib.protocol#CANCELLED}.
   *
   * @throws IOException    If a network error occurs during resending or receiving of the request.
   * @throws HTTPException  If the data stream is out of sync with an HTTP response stream, or
   *                        with this protocol.
   * @throws ProtocolViolationException   If the request cannot be send because of incorrect stream request.
   */
  public IResponse redirect(IResponse orgResponse, boolean receiveAfterBreak)
          throws IOException, HTTPException;
}
