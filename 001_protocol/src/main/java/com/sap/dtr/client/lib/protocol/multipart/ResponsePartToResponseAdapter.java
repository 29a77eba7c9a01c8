/*
 * Presents one part of a multipart response as an IResponse. Header, content and entity queries go
 * to the part, while validity and HTTP version come from the containing multipart response, and
 * the request is the one given at construction. Status code and description are parsed from the
 * part's "Status-Line" header, which carries no HTTP version; getStatusLine rebuilds a full line
 * by prefixing the container's version. Duration is always 0, digest is null, skipContent does
 * nothing and releaseStream throws.
 */
package com.sap.dtr.client.lib.protocol.multipart;

import com.sap.dtr.client.lib.protocol.Header;
import com.sap.dtr.client.lib.protocol.IRequest;
import com.sap.dtr.client.lib.protocol.IResponse;
import com.sap.dtr.client.lib.protocol.IResponseEntity;
import com.sap.dtr.client.lib.protocol.IResponseStream;
import com.sap.dtr.client.lib.protocol.entities.MultiStatusEntity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 *  An adapter that allows to use IResponsePart instances as IResponse instances.
 */
public class ResponsePartToResponseAdapter implements IResponse {
    
    /**
     * Source of the headers, status, content and entity that this adapter exposes.
     */
    private IResponsePart part;
    /**
     * The multipart response holding the part, consulted only for validity and HTTP version.
     */
    private IResponse container;
    /**
     * Returned unchanged by getRequest, linking this part's result back to its request.
     */
    private IRequest request;
    
    /**
     * Constructor.
     * @param responsePart a response part
     * @param request a request
     * @param containingResponse multipart response
     */
    public ResponsePartToResponseAdapter(IResponsePart responsePart, IRequest request, 
        IResponse containingResponse) {
        this.part = responsePart;
        this.container = containingResponse;
        this.request = request;
    }

    /* (non-Javadoc)
     * @see com.sap.dtr.client.lib.protocol.IResponse#isValid()
     */
    public boolean isValid() {
        return container.isValid();
    }

    /* (non-Javadoc)
     * @see com.sap.dtr.client.lib.protocol.IResponse#getHTTPVersion()
     */
    public String getHTTPVersion() {
        return container.getHTTPVersion();
    }

    /* (non-Javadoc)
     * @see com.sap.dtr.client.lib.protocol.IResponse#getUsingHTTP10()
     */
    public boolean getUsingHTTP10() {
        return container.getUsingHTTP10();
    }

    /* (non-Javadoc)
     * @see com.sap.dtr.client.lib.protocol.IResponse#getStatus()
     */
    public int getStatus() {
        // The code is the text before the first space. Example: "207 Multi-Status" has its space
        // at index 3, so substring(0, 3) parses to 207.
        String statusLine = part.getHeaderValue("Status-Line");
        int spaceIndex = statusLine.indexOf(' ');
        return Integer.parseInt(statusLine.substring(0, spaceIndex));
    }

    /* (non-Javadoc)
     * @see com.sap.dtr.client.lib.protocol.IResponse#getStatusDescription()
     */
    public String getStatusDescription() {
        String statusLine = part.getHeaderValue("Status-Line");
        // Everything after the first space is kept, so "404 Not Found" yields "Not Found".
        int spaceIndex = statusLine.indexOf(' ');
        return statusLine.substring(spaceIndex + 1);
    }

    /* (non-Javadoc)
     * @see com.sap.dtr.client.lib.protocol.IResponse#getStatusLine()
     */
    public String getStatusLine() { 
        // Example: container version "HTTP/1.1" and part header "207 Multi-Status" give "HTTP/1.1
        // 207 Multi-Status".
        return new StringBuffer().append(container.getHTTPVersion()).append(" ").append(
            part.getHeaderValue("Status-Line")).toString();
    }

    /* (non-Javadoc)
     * @see com.sap.dtr.client.lib.protocol.IResponse#getDuration()
     */
    public long getDuration() {
        // No separate timing is kept for a part, so 0 is returned.
        return 0;
    }

    /* (non-Javadoc)
     * @see com.sap.dtr.client.lib.protocol.IResponse#getHeader(java.lang.String)
     */
    public Header getHeader(String name) {
        return part.getHeader(name);
    }

    /* (non-Javadoc)
     * @see com.sap.dtr.client.lib.protocol.IResponse#getHeaderValue(java.lang.String)
     */
    public String getHeaderValue(String name) {
        return part.getHeaderValue(name);
    }

    /* (non-Javadoc)
     * @see com.sap.dtr.client.lib.protocol.IResponse#getHeaderValue(java.lang.String, java.lang.String)
     */
    public String getHeaderValue(String name, String defaultValue) {
        return part.getHeaderValue(name, defaultValue);
    }

    /* (non-Javadoc)
     * @see com.sap.dtr.client.lib.protocol.IResponse#getHeaderNames()
     */
    public Iterator getHeaderNames() {
        return part.getHeaderNames();
    }

    /* (non-Javadoc)
     * @see com.sap.dtr.client.lib.protocol.IResponse#getContentType()
     */
    public String getContentType() {
        return part.getContentType();
    }

    /* (non-Javadoc)
     * @see com.sap.dtr.client.lib.protocol.IResponse#getMimeType()
     */
    public String getMimeType() {
        IResponseEntity entity = part.getEntity();
        // A part without an entity has no MIME type, so null is returned rather than failing.
        return entity == null ? null : entity.getMimeType();
    }

    /* (non-Javadoc)
     * @see com.sap.dtr.client.lib.protocol.IResponse#getContentLength()
     */
    public long getContentLength() {
        return part.getContentLength();
    }

    /* (non-Javadoc)
     * @see com.sap.dtr.client.lib.protocol.IResponse#getContent()
     */
    public IResponseStream getContent() {
        return part.getContent();
    }

    /* (non-Javadoc)
     * @see com.sap.dtr.client.lib.protocol.IResponse#getStream()
     */
    public InputStream getStream() {
        return part.getStream();
    }

    /* (non-Javadoc)
     * @see com.sap.dtr.client.lib.protocol.IResponse#releaseStream()
     */
    public void releaseStream() throws IOException {
        // Releasing is not supported for a single part; every call throws.
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see com.sap.dtr.client.lib.protocol.IResponse#skipContent()
     */
    public void skipContent() throws IOException {
    }

    /* (non-Javadoc)
     * @see com.sap.dtr.client.lib.protocol.IResponse#hasContent()
     */
    public boolean hasContent() {
        IResponseEntity entity = part.getEntity();
        // Whether there is content depends only on the part having an entity, not on its content
        // length.
        return entity != null;
    }

    /* (non-Javadoc)
     * @see com.sap.dtr.client.lib.protocol.IResponse#getDigest()
     */
    public byte[] getDigest() {
        return null;
    }

    /* (non-Javadoc)
     * @see com.sap.dtr.client.lib.protocol.IResponse#isContentXML()
     */
    public boolean isContentXML() {
        return part.isContentXML();
    }

    /* (non-Javadoc)
     * @see com.sap.dtr.client.lib.protocol.IResponse#isMultiStatus()
     */
    public boolean isMultiStatus() {
        IResponseEntity entity = part.getEntity();
        // Both conditions are required: status 207 parsed from the part header, and an entity that
        // MultiStatusEntity recognizes.
        return getStatus() == 207
            && entity != null && MultiStatusEntity.isMultiStatusEntity(entity);
    }

    /* (non-Javadoc)
     * @see com.sap.dtr.client.lib.protocol.IResponse#getEntity()
     */
    public IResponseEntity getEntity() {
        return part.getEntity();
    }

    /* (non-Javadoc)
     * @see com.sap.dtr.client.lib.protocol.IResponse#setEntity(com.sap.dtr.client.lib.protocol.IResponseEntity)
     */
    public void setEntity(IResponseEntity entity) {
        // Writes through to the part, so later calls to getEntity, hasContent, getMimeType and
        // getEntityType see the new entity.
        part.setEntity(entity);
    }

    /* (non-Javadoc)
     * @see com.sap.dtr.client.lib.protocol.IResponse#getEntityType()
     */
    public String getEntityType() {
        IResponseEntity entity = part.getEntity();
        return entity == null ? null : entity.getEntityType();
    }

    /* (non-Javadoc)
     * @see com.sap.dtr.client.lib.protocol.IResponse#getRequest()
     */
    public IRequest getRequest() {
        return request;
    }

    /* (non-Javadoc)
     * @see com.sap.dtr.client.lib.protocol.IResponse#getContentID()
     */
    public String getContentID() {
        return part.getContentID();
    }
}
