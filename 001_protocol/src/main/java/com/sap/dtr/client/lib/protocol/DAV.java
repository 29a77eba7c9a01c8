package com.sap.dtr.client.lib.protocol;

/**
 * Some elements and functionality of the WebDAV protocol
 * (http://www.ietf.org/rfc/rfc2518.txt and http://www.ietf.org/rfc/rfc3253.txt).
 */
public interface DAV
{
  /**
   * The URL which uniquely identifies WebDAV XML elements.
   */
  public static String NAMESPACE = "DAV:";

  /**
   * The prefix for qualified elements of the DAV namespace.
   */
  public static String PREFIX = "D:";

  /**
   * The default XML attribute for defining the DAV namespace.
   */
  public static String DEFAULT_XMLNS = " xmlns=\"" + NAMESPACE + "\"";

  /**
   * The XML attribute for mapping the prefix "D" to the DAV namespace.
   */
  public static String PREFIXED_XMLNS = " xmlns:" + PREFIX.substring(0, 1) + "=\"" + NAMESPACE + "\"";
}
