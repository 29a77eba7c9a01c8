package com.sap.dtr.client.lib.protocol;

import com.sap.dtr.client.lib.protocol.entities.ResourceElement;

import java.util.Iterator;

/**
 * A server response message of status type MULTI_STATUS, which is described in the
 * RFC 2518 (HTTP Extensions for Distributed Authoring - WEBDAV).
 * <br><br>
 * MULTI_STATUS is a direct response to a PROPFIND and combines the results to a list of
 * REPONSEs. Multistatus responses shall always return body data in XML format.
 * <br><br>
 * Practical experience shows, that a deeper locking hierarchy returned by PROPFIND for a
 * client will mostly be discarded.
 */

public interface IMultiStatusResponse extends IResponse
{

  /**
   * Returns the number of responses delivered by this multistatus response.
   */
  public int size();

  /**
   * Returns the first <code>ResourceElement</code> maintained in this response.
   *
   * @return the first element in the elements list, or null if the list isempty.
   */
  public ResourceElement first();

  /**
   * Returns the element in the list of responses on the given <code>index</code>.
   */
  public ResourceElement get( int index );

  /**
   * Creates an Iterator over the ResourceElements available in this MultiStatusResponse.
   *
   * @return An <code>Iterator</code> positioned before the first
   * reponse (if any exists).
   */
  public Iterator iterator();
}
