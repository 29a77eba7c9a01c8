package com.sap.dtr.client.lib.protocol.multipart;

import com.sap.dtr.client.lib.protocol.Header;
import com.sap.dtr.client.lib.protocol.IRequestEntity;

import java.util.Iterator;

/**
 * A request part.
 *
 */
public interface IRequestPart
{
    /** Get the content length
     * @return Content length
     */
    long getContentLength();

    /**
     * Get content type
     * @return Content type
     */
    String getContentType();

    /**
     * Get the content ID
     * @return Content ID
     */
    String getContentID();

    /**
     * Get the content.
     *
     * @return Content.
     */
    IRequestEntity getEntity();

    /**
     * Get an iterator with all header names
     * @return iterator
     */
    Iterator getHeaderNames();    

    /**
     * Get a particular header
     * @param headerName header name
     * @return header (null if no such header exists)
     */
    Header getHeader(String headerName);

    /**
     * Get a particular header value
     * @param headerName header name
     * @return header value (null if no such header exists)
     */
    String getHeaderValue(String headerName);

    /**
     * Get a particular header value
     * @param headerName header name
     * @param defaultValue default value
     * @return header value (defaultValue if no such header exists)
     */
    String getHeaderValue(String headerName, String defaultValue);
}
