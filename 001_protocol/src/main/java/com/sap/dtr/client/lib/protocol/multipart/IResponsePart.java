package com.sap.dtr.client.lib.protocol.multipart;

import com.sap.dtr.client.lib.protocol.Header;
import com.sap.dtr.client.lib.protocol.IResponseEntity;
import com.sap.dtr.client.lib.protocol.IResponseStream;

import java.io.InputStream;
import java.util.Iterator;

/**
 * A part of a multipart response: its headers, its content, and the entity that a parser
 * made of the content.
 *
 */
public interface IResponsePart
{
    /**
     * Get the content ID
     * @return Content ID (without angle brackets), or null
     */
    String getContentID();

    /**
     * Get content type
     * @return Content type, or null
     */
    String getContentType();

    /**
     * Get the content length
     * @return Content length in bytes
     */
    long getContentLength();

    /**
     * Get an iterator with all header names
     * @return iterator
     */
    Iterator getHeaderNames();

    /**
     * Get a particular header
     * @param headerName header name (compared without regard to case)
     * @return header (null if no such header exists)
     */
    Header getHeader(String headerName);

    /**
     * Get a particular header value
     * @param headerName header name (compared without regard to case)
     * @return header value (null if no such header exists)
     */
    String getHeaderValue(String headerName);

    /**
     * Get a particular header value
     * @param headerName header name (compared without regard to case)
     * @param defaultValue default value
     * @return header value (defaultValue if no such header exists)
     */
    String getHeaderValue(String headerName, String defaultValue);

    /**
     * Get the stream to read the content from
     * @return stream
     */
    IResponseStream getContent();

    /**
     * Get the stream to read the content from
     * @return stream
     */
    InputStream getStream();

    /**
     * Is the content XML?
     * @return <code>true</code> if the part has a content of an XML type
     */
    boolean isContentXML();

    /**
     * Get the entity made of the content
     * @return entity, or null
     */
    IResponseEntity getEntity();

    /**
     * Set the entity made of the content
     * @param entity entity
     */
    void setEntity(IResponseEntity entity);
}
