package com.sap.dtr.client.lib.protocol.multipart;

import com.sap.dtr.client.lib.protocol.HTTPException;
import com.sap.dtr.client.lib.protocol.Header;
import com.sap.dtr.client.lib.protocol.IRequestEntity;
import com.sap.dtr.client.lib.protocol.IRequestStream;
import com.sap.dtr.client.lib.protocol.IResponse;
import com.sap.dtr.client.lib.protocol.IResponseEntity;
import com.sap.dtr.client.lib.protocol.IResponseStream;
import com.sap.dtr.client.lib.protocol.entities.ResponseEntityBase;
import com.sap.dtr.client.lib.protocol.impl.EmptyResponseStream;
import com.sap.dtr.client.lib.protocol.impl.ResponseStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A MIME multipart body (RFC 2046), as request entity or as response entity.
 * <p>
 * As request entity (created with a MIME type and a boundary) it writes its request parts as
 * <code>--boundary CRLF</code>, the part headers (<code>Content-ID</code>, the part's own
 * headers, and <code>Content-Type</code>/<code>Content-Length</code> if the part has an
 * entity), an empty line, the entity and a CRLF; after the last part
 * <code>--boundary--</code>.
 * <p>
 * As response entity (created with a response and a part parser) it splits the body of the
 * response into parts and hands each part, in order, to the part parser. The boundary is the
 * <code>boundary</code> parameter of the response's Content-Type, or else the first line of
 * the body that starts with <code>--</code>. A part's content is delimited by its
 * <code>Content-Length</code> header if it has one, otherwise by the next boundary line. What
 * the parser leaves unread of a part is skipped.
 *
 */
public class MultiPartEntity extends ResponseEntityBase implements IRequestEntity, IResponseEntity {

    private static final String CRLF = "\r\n";
    private static final String HEADER_ENCODING = "UTF-8";

    private String mimeType;
    private String boundary;
    private List requestParts;
    private IMultiPartStatusListener statusListener;
    private int writeCount;

    /**
     * Constructor for a multipart request entity.
     * @param mimeType the MIME type, for example "multipart/related"
     * @param boundary the boundary between the parts
     */
    public MultiPartEntity(String mimeType, String boundary) {
        this.mimeType = mimeType;
        this.boundary = boundary;
        this.requestParts = new ArrayList();
    }

    /**
     * Constructor for a multipart response entity: splits the body of the response into
     * parts and parses each with the part parser.
     * @param response a response with a multipart body
     * @param parser the parser for the parts
     * @throws IOException if the body cannot be read
     * @throws HTTPException if the body is not multipart, or the part parser fails
     */
    public MultiPartEntity(IResponse response, IPartParser parser) throws IOException, HTTPException {
        super(response);
        parse(new BufferedInputStream(response.getStream()), parser);
    }

    /**
     * Add a part to the request entity.
     * @param part the part
     */
    public void addRequestPart(RequestPart part) {
        requestParts.add(part);
    }

    /**
     * Set the listener for the progress of sending.
     * @param listener the listener, or null
     */
    public void setMultiPartStatusListener(IMultiPartStatusListener listener) {
        this.statusListener = listener;
    }

    /* (non-Javadoc)
     * @see com.sap.dtr.client.lib.protocol.IRequestEntity#getEntityType()
     */
    public String getEntityType() {
        return "MultiPartEntity";
    }

    /**
     * For a request entity, the number of bytes written by write(), or -1 if a part's length
     * is not known; for a response entity, the Content-Length of the response.
     */
    public long getContentLength() {
        if (requestParts == null) {
            return super.getContentLength();
        }
        long length = 0;
        try {
            for (int i = 0; i < requestParts.size(); i++) {
                RequestPart part = (RequestPart) requestParts.get(i);
                if (part.getContentLength() < 0) {
                    return -1;
                }
                length += partHead(part).getBytes(HEADER_ENCODING).length + part.getContentLength()
                    + CRLF.length();
            }
            return length + closingDelimiter().length();
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /**
     * For a request entity, the MIME type with the boundary parameter; for a response entity,
     * the Content-Type of the response.
     */
    public String getContentType() {
        if (requestParts == null) {
            return super.getContentType();
        }
        return mimeType + "; boundary=" + boundary;
    }

    /* (non-Javadoc)
     * @see com.sap.dtr.client.lib.protocol.IRequestEntity#write(com.sap.dtr.client.lib.protocol.IRequestStream)
     */
    public void write(IRequestStream output) throws IOException {
        if (writeCount++ > 0 && statusListener != null) {
            statusListener.startResending();
        }
        for (int i = 0; i < requestParts.size(); i++) {
            RequestPart part = (RequestPart) requestParts.get(i);
            output.write(partHead(part), HEADER_ENCODING);
            if (part.getEntity() != null) {
                part.getEntity().write(output);
            }
            output.write(CRLF, HEADER_ENCODING);
            if (statusListener != null) {
                statusListener.finishedSendingPart(part.getContentID());
            }
        }
        output.write(closingDelimiter(), HEADER_ENCODING);
        if (statusListener != null) {
            statusListener.finishedSending();
        }
    }

    /* (non-Javadoc)
     * @see com.sap.dtr.client.lib.protocol.IRequestEntity#reset()
     */
    public void reset() throws IOException {
        for (int i = 0; i < requestParts.size(); i++) {
            IRequestEntity entity = ((RequestPart) requestParts.get(i)).getEntity();
            if (entity != null) {
                entity.reset();
            }
        }
    }

    /* (non-Javadoc)
     * @see com.sap.dtr.client.lib.protocol.IRequestEntity#supportsReset()
     */
    public boolean supportsReset() {
        for (int i = 0; i < requestParts.size(); i++) {
            IRequestEntity entity = ((RequestPart) requestParts.get(i)).getEntity();
            if (entity != null && !entity.supportsReset()) {
                return false;
            }
        }
        return true;
    }

    private String partHead(RequestPart part) {
        StringBuffer head = new StringBuffer();
        head.append("--").append(boundary).append(CRLF);
        head.append("Content-ID: ").append(part.getContentID()).append(CRLF);
        for (Iterator names = part.getHeaderNames(); names.hasNext();) {
            String name = (String) names.next();
            if (!name.equalsIgnoreCase("Content-ID") && !name.equalsIgnoreCase("Content-Type")
                && !name.equalsIgnoreCase("Content-Length")) {
                head.append(name).append(": ").append(part.getHeaderValue(name)).append(CRLF);
            }
        }
        if (part.getEntity() != null) {
            if (part.getContentType() != null) {
                head.append("Content-Type: ").append(part.getContentType()).append(CRLF);
            }
            head.append("Content-Length: ").append(part.getContentLength()).append(CRLF);
        }
        return head.append(CRLF).toString();
    }

    private String closingDelimiter() {
        return "--" + boundary + "--";
    }

    private void parse(InputStream in, IPartParser parser) throws IOException, HTTPException {
        String separator = null;
        for (Iterator params = getContentTypeParams().iterator(); params.hasNext();) {
            String param = (String) params.next();
            if (param.toLowerCase().startsWith("boundary=")) {
                separator = param.substring("boundary=".length()).trim();
                if (separator.length() > 1 && separator.startsWith("\"") && separator.endsWith("\"")) {
                    separator = separator.substring(1, separator.length() - 1);
                }
            }
        }

        // skip the preamble
        String line = readLine(in);
        while (line != null && !(separator == null ? line.startsWith("--") : isDelimiter(line, separator))) {
            line = readLine(in);
        }
        if (line == null) {
            throw new HTTPException("The response has no multipart body");
        }
        if (separator == null) {
            separator = line.trim().substring(2);
            if (separator.endsWith("--")) {
                separator = separator.substring(0, separator.length() - 2);
            }
        }

        while (!line.trim().equals("--" + separator + "--")) {
            ResponsePart part = new ResponsePart(readHeaders(in));
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            String length = part.getHeaderValue("Content-Length");
            if (length != null) {
                long n;
                try {
                    n = Long.parseLong(length.trim());
                } catch (NumberFormatException e) {
                    throw new HTTPException("Malformed Content-Length of a part: " + length, e);
                }
                for (long i = 0; i < n; i++) {
                    int b = in.read();
                    if (b < 0) {
                        throw new EOFException("The multipart body ends within a part");
                    }
                    content.write(b);
                }
                line = readLine(in);
                while (line != null && !isDelimiter(line, separator)) {
                    line = readLine(in);
                }
            } else {
                line = readBody(in, content, separator);
            }
            if (line == null) {
                throw new HTTPException("The multipart body ends without its closing boundary");
            }
            part.setContent(content.toByteArray());
            parser.parse(part);
        }

        // skip the epilogue
        byte[] buf = new byte[4096];
        while (in.read(buf) >= 0) {
            //discard
        }
    }

    private static boolean isDelimiter(String line, String separator) {
        String trimmed = line.trim();
        return trimmed.equals("--" + separator) || trimmed.equals("--" + separator + "--");
    }

    /**
     * Reads a part's content up to the next boundary line; the line end before the boundary
     * belongs to the boundary.
     * @return the boundary line, or null at the end of the stream
     */
    private static String readBody(InputStream in, ByteArrayOutputStream content, String separator)
        throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        while (true) {
            line.reset();
            int b = in.read();
            if (b < 0) {
                return null;
            }
            while (b >= 0) {
                line.write(b);
                if (b == '\n') {
                    break;
                }
                b = in.read();
            }
            String text = line.toString(HEADER_ENCODING);
            if (isDelimiter(text, separator)) {
                byte[] bytes = content.toByteArray();
                int end = bytes.length;
                if (end > 0 && bytes[end - 1] == '\n') {
                    end--;
                    if (end > 0 && bytes[end - 1] == '\r') {
                        end--;
                    }
                }
                content.reset();
                content.write(bytes, 0, end);
                return text;
            }
            line.writeTo(content);
        }
    }

    /**
     * Reads header lines up to an empty line.
     * @return the list of Headers
     */
    private static List readHeaders(InputStream in) throws IOException {
        List headers = new ArrayList();
        String line = readLine(in);
        while (line != null && line.length() > 0) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.add(new Header(line.substring(0, colon).trim(), line.substring(colon + 1).trim()));
            }
            line = readLine(in);
        }
        return headers;
    }

    /**
     * Reads a line that ends with LF or CRLF.
     * @return the line without its end, or null at the end of the stream
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b = in.read();
        if (b < 0) {
            return null;
        }
        while (b >= 0 && b != '\n') {
            line.write(b);
            b = in.read();
        }
        String text = line.toString(HEADER_ENCODING);
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    /**
     * A part of a multipart response, whose content is held in memory.
     */
    private static final class ResponsePart implements IResponsePart {

        private List headers;
        private byte[] content;
        private IResponseStream stream;
        private IResponseEntity entity;

        ResponsePart(List headers) {
            this.headers = headers;
        }

        void setContent(byte[] content) {
            this.content = content;
            this.stream = content.length > 0
                ? (IResponseStream) new ResponseStream(new ByteArrayInputStream(content))
                : EmptyResponseStream.getInstance();
        }

        public String getContentID() {
            String id = getHeaderValue("Content-ID");
            if (id != null && id.startsWith("<") && id.endsWith(">")) {
                id = id.substring(1, id.length() - 1);
            }
            return id;
        }

        public String getContentType() {
            return getHeaderValue("Content-Type");
        }

        public long getContentLength() {
            return content.length;
        }

        public Iterator getHeaderNames() {
            return Header.names(headers);
        }

        public Header getHeader(String headerName) {
            return Header.find(headers, headerName);
        }

        public String getHeaderValue(String headerName) {
            Header header = getHeader(headerName);
            return header == null ? null : header.getValue();
        }

        public String getHeaderValue(String headerName, String defaultValue) {
            String value = getHeaderValue(headerName);
            return value == null ? defaultValue : value;
        }

        public IResponseStream getContent() {
            return stream;
        }

        public InputStream getStream() {
            return stream.asStream();
        }

        public boolean isContentXML() {
            String type = getContentType();
            if (type == null || content.length == 0) {
                return false;
            }
            int semicolon = type.indexOf(';');
            String mime = (semicolon < 0 ? type : type.substring(0, semicolon)).trim().toLowerCase();
            return mime.equals("text/xml") || mime.equals("application/xml") || mime.endsWith("+xml");
        }

        public IResponseEntity getEntity() {
            return entity;
        }

        public void setEntity(IResponseEntity entity) {
            this.entity = entity;
        }
    }
}
