package com.sap.dtr.client.lib.protocol;

import java.util.List;

/**
 * Represents the entity contained in an HTTP response.
 * <br><br>
 * Implementations of this interface provide generic access to the entity data. This includes
 * several types of entities like Java byte arrays, InputStreams, or temporary files, depending on
 * the representation of the data.
 */

public interface IResponseEntity
{
  /**
   * Return one of the constants of <code>IEntity</code> interface.
   *
   * @return a String constant to the type of the entity.
   */
  public String getEntityType();

  /**
   * Total size in bytes of the body content of this response.
   *  NB: This value identifies the number of bytes being transmitted on the network
   *      and it is not the size of the data in its actual representation.
   *
   * @return The values are:
   *         Value &lt; 0: (1) content length unknown / not given with the response,
   *         (2) the transfer of the body data was interrupted
   *             for example thru a 'Connection: close' header in the head of the response.
   *         Value = 0: no body given in response (or content cancelled).
   */
  public long getContentLength();

  /**
   * Returns the person's best-guess as to the MIME-type of the entity in its actual
   * representation.
   *
   * @return a String that represent the MIME type of the entity.
   */
  public String getContentType();

  /**
   * @return a String that represents the formal MIME type of the entity without any possible
   *         extended parameters like 'charset=..'.
   */
  public String getMimeType();

  /**
   * Returns a list of the content type parameters in form of Strings with "name=value" like "q=10"
   * or "answer=yes&no"
   *
   * @return The list of String objects.
   */
  public List getContentTypeParams();

  /**
   * Returns the MD5-hash of the body of associated response.
   * NB: The hash value is always calculated thru this REPOSITORY protocol for every Entity and
   *     correspond with the contents in the Entity. But cannot be used to verify if the
   *     information of the resource to delivered to a client is correct.
   *
   * @return a String with the MD5 hash of this entity.
   */
  public String getContentMD5();

  /**
   * Returns an entity tag for the entity of the resource of the response. The value of this
   * tag is calculated by the server of the REPOSITORY protocol. It provides an opaque identifier
   * that may be used for cache flush algorithms. Click here
   * <a href=http://www.w3.org/Protocols/rfc2616/rfc2616-sec3.html#sec3.11> for a description of
   * its contents and use.
   *
   * @return a String that contains the entity tag of the requested entity.
   */
  public String getEntityTag();

  /**
   * Returns the time and date of last modification for the associated entity as send with the
   * response in string representation.
   *
   * @return a String with the time of last modifiaction in as specified for the HTTP-protocol
   *         (See <a href=http://www.w3.org/Protocols/rfc2616/rfc2616-sec3.html#sec3.3> RFC 2616</a>).
   */
  public String getLastModfied();

  /**
   * Returns the content charset set with the response or IRequest.ISO_8859_1 if none has
   * been found yet.
   */
  public String getContentCharset();

  /**
   * Is called by the connection for initializing a new response entity for an incoming response. In
   * particular, this method can call the corresponding responde for reading header data.
   *
   * @param response   the response from which the response entity shall be initialized.
   */
  public void initialize( IResponse response );
}
