package com.sap.dtr.client.lib.protocol.multipart;

import com.sap.dtr.client.lib.protocol.Header;
import com.sap.dtr.client.lib.protocol.IRequestEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A part of a multipart request: a content ID, headers and an optional entity.
 *
 */
public class RequestPart implements IRequestPart {

    private String contentID;
    private IRequestEntity entity;
    private List headers = new ArrayList();

    /**
     * Constructor for a part without content.
     * @param contentID the content ID
     */
    public RequestPart(String contentID) {
        this(contentID, null);
    }

    /**
     * Constructor.
     * @param contentID the content ID
     * @param entity the content
     */
    public RequestPart(String contentID, IRequestEntity entity) {
        this.contentID = contentID;
        this.entity = entity;
    }

    /**
     * Set a header, replacing a header of the same name.
     * @param name header name
     * @param value header value
     */
    public void setHeader(String name, String value) {
        setHeader(new Header(name, value));
    }

    /**
     * Set a header, replacing a header of the same name.
     * @param header the header
     */
    public void setHeader(Header header) {
        Header.set(headers, header);
    }

    /* (non-Javadoc)
     * @see com.sap.dtr.client.lib.protocol.multipart.IRequestPart#getContentLength()
     */
    public long getContentLength() {
        return entity == null ? 0 : entity.getContentLength();
    }

    /* (non-Javadoc)
     * @see com.sap.dtr.client.lib.protocol.multipart.IRequestPart#getContentType()
     */
    public String getContentType() {
        return entity == null ? null : entity.getContentType();
    }

    /* (non-Javadoc)
     * @see com.sap.dtr.client.lib.protocol.multipart.IRequestPart#getContentID()
     */
    public String getContentID() {
        return contentID;
    }

    /* (non-Javadoc)
     * @see com.sap.dtr.client.lib.protocol.multipart.IRequestPart#getEntity()
     */
    public IRequestEntity getEntity() {
        return entity;
    }

    /* (non-Javadoc)
     * @see com.sap.dtr.client.lib.protocol.multipart.IRequestPart#getHeaderNames()
     */
    public Iterator getHeaderNames() {
        return Header.names(headers);
    }

    /* (non-Javadoc)
     * @see com.sap.dtr.client.lib.protocol.multipart.IRequestPart#getHeader(java.lang.String)
     */
    public Header getHeader(String headerName) {
        return Header.find(headers, headerName);
    }

    /* (non-Javadoc)
     * @see com.sap.dtr.client.lib.protocol.multipart.IRequestPart#getHeaderValue(java.lang.String)
     */
    public String getHeaderValue(String headerName) {
        Header header = getHeader(headerName);
        return header == null ? null : header.getValue();
    }

    /* (non-Javadoc)
     * @see com.sap.dtr.client.lib.protocol.multipart.IRequestPart#getHeaderValue(java.lang.String, java.lang.String)
     */
    public String getHeaderValue(String headerName, String defaultValue) {
        String value = getHeaderValue(headerName);
        return value == null ? defaultValue : value;
    }
}
