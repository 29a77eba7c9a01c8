/*
 * Describes one multipart part by its content ID, headers and body.
 */
package com.sap.dtr.console.deltav;

public interface IMultiPartPart
{
  String CONTENT_ID = "content-id";

  String getContentID();

  HttpHeaders getHeaders();

  HttpBody getBody();
}
