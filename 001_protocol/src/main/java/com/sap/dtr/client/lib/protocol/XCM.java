package com.sap.dtr.client.lib.protocol;

/**
 * Namespace and prefix definition for the "checkin message" facility in the complete checkin
 * process.
 */
public interface XCM
{
  /**
   * The URL which uniquely identifies the XML elements of the xcm namespace.
   */
  public static String NAMESPACE = ( System.getProperty( "dtr.use_registered_xcm_namespaces" ) != null ) ?
                                   Boolean.getBoolean( "dtr.use_registered_xcm_namespaces" ) ?
                                   "http://xml.sap.com/2002/12/dtr/xcm" : "XCM:" : "http://xml.sap.com/2002/12/dtr/xcm";

  /**
   * The prefix for qualified elements of the xcm namespace .
   */
  public static String PREFIX = "XCM:";

  /**
   * The default XML attribute for defining the xcm namespace.
   */
  public static String DEFAULT_XMLNS = " xmlns=\"" + NAMESPACE + "\"";

  /**
   * The XML attribute for mapping the prefix "XCM" to the xcm namespace.
   */
  public static String PREFIXED_XMLNS = " xmlns:" + PREFIX.substring( 0, 3 ) + "=\"" + NAMESPACE + "\"";

}
