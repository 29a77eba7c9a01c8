/*
 * Decodes a line-oriented, length-prefixed server response into ResourceElement objects and hands
 * each one, with an optional content stream, to an IResourceListener. parse reads records in a
 * loop: a decimal status followed by a description line, a URL line, a run of hex-length-prefixed
 * property entries, a hex content length, then the content bytes, with line ends between the
 * sections. Property entries are matched by position to the caller's list of Property
 * name/namespace pairs. All text is decoded with the encoding given to the constructor, and one
 * byte buffer is shared between line reading and readString.
 */
package com.sap.dtr.client.lib.protocol.requests.xcm;

import com.sap.dtr.client.lib.protocol.HTTPException;
import com.sap.dtr.client.lib.protocol.IResponseStream;
import com.sap.dtr.client.lib.protocol.entities.PropertyElement;
import com.sap.dtr.client.lib.protocol.entities.ResourceElement;
import com.sap.dtr.client.lib.protocol.requests.IResourceListener;
import com.sap.dtr.client.lib.protocol.streams.PartitionInputStream;
import com.sap.tc.logging.Location;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.List;

/**
 * Server response stream parser.
 */
class ResContentParser implements IResContentParser {
    private static Location TRACE = com.sap.tc.logging.Location.getLocation(ResContentParser.class);
    /**
     * Charset for every byte-to-string conversion; the constructor always replaces this default.
     */
    private String _encoding = "UTF-8";
    
    private final static int LINEBUF_SIZE = 0x1000;

    /**
     * The encoding must be a charset name Java recognizes, or decoding during parse throws
     * UnsupportedEncodingException, which is an IOException.
     */
    public ResContentParser(String encoding) {
        _encoding = encoding;
    }
    
    
    /**
     * properties may be null or empty, in which case entries are read and skipped without creating
     * PropertyElements; otherwise it must hold one Property per entry of each record, in response
     * order.
     */
    public void parse(IResponseStream responseStream, IResourceListener listener, List properties)
        throws	HTTPException, IOException {
		
        // Wraps the stream so a resource's content can be handed to the listener as a part
        // delimited by beginPart and endPart.
        PartitionInputStream	partStream = new PartitionInputStream(responseStream);
        ResourceElement			res = null;
        PropertyElement			prop = null;

        int status = -1;
        String description = null;

        int propstat = -1;
        String propstatDescr = null;
        String url = null; 
        String value = null;
        int propindex = 0;
        int ch = -1;
        int digit = -1;
        int length = 0;
        // Scratch buffer shared by line reads and readString; it grows in place and keeps its
        // larger size for later records.
        byte[] buf = new byte[4096];
        boolean unknown;
        boolean error;
        int index = 0;

        status = 0;
        ch = partStream.read();
        // A character counts as a digit only if it lies between '0' and 'o' and maps to a
        // non-negative entry of digits, which accepts 0-9, A-F and a-f; EOF (-1) fails the range
        // test and gives status -1.
        digit = (ch >= '0' && ch < '0'+digits.length ? digits[ch-'0'] : -1);
        if (digit == -1) {
            status = -1;
        } else {
            status = digit;
            // Decimal accumulation, e.g. "207 " gives 2, 27, then 207; the loop also consumes the
            // first non-digit, normally the separator before the description.
            while (((ch = partStream.read()) >= '0' && ch < '0'+digits.length) 
                   && (digit = digits[ch-'0']) != -1) {
                status *= 10;
                status += digit;
            }
        }
        // Each pass handles one resource record; a missing or zero status where a record would
        // start ends the parse.
        while(status > 0) {

            //description
            index = 0;
            length = 0;
            // Reads up to the newline or EOF and drops carriage returns, so "OK\r\n" yields two
            // bytes.
            while ((ch = partStream.read()) != -1
                   && ch != '\n') {
                if (ch == '\r') {
                    continue;
                }
                // A full buffer is doubled before the write, e.g. the 4097th byte triggers a copy
                // into an 8192-byte array; index and length always advance together.
                if (length >= buf.length) {
                    byte[] tmp = buf;
                    buf = new byte[length * 2];
                    System.arraycopy(tmp, 0, buf, 0, tmp.length);
                }
                buf[index++] = (byte)ch;
                length++;
            }
            // Only a non-empty line replaces description, so an empty line leaves the value from
            // the previous record in place.
            if (length > 0) {
                description = new String(buf, 0, length, _encoding);
            }
            
            //url
            index = 0;
            length = 0;
            while ((ch = partStream.read()) != -1
                   && ch != '\n') {
                if (ch == '\r') {
                    continue;
                }
                if (length >= buf.length) {
                    byte[] tmp = buf;
                    buf = new byte[length * 2];
                    System.arraycopy(tmp, 0, buf, 0, tmp.length);
                }
                buf[index++] = (byte)ch;
                length++;
            }
            // Unlike description, the URL is always set, becoming an empty string on an empty
            // line.
            url = new String(buf, 0, length, _encoding);
            
            res = new ResourceElement(url);
            res.setStatusCode(status);
            res.setStatusDescription(description);
			
            if (TRACE.beDebug()) {
                TRACE.debugT("parse(IResponseStream)", "{0} {1}", new String[] { Integer.toString(status), description });
                TRACE.debugT("parse(IResponseStream)", "{0}", new String[] { url });
            }
            
            //property stati and values
            propindex = 0;
            length = 0;
            ch = partStream.read();
            digit = (ch >= '0' && ch < '0'+digits.length ? digits[ch-'0'] : -1);
            // Property entries start with a hex length; a first character that is not a hex digit
            // sets length to -1, meaning no entries follow.
            if (digit == -1) {
                length = -1;
            } else {
                length = digit;
                while (((ch = partStream.read()) >= '0' && ch < '0'+digits.length) 
                       && (digit = digits[ch-'0']) != -1) {
                    // Hex accumulation by shifting four bits, e.g. "1A" gives 1 then 26; the
                    // terminating character stays in ch and decides the entry kind below.
                    length <<= 4;
                    length += digit;
                }
            }
            while (length >= 0) {
				
                // An 'X' right after the length marks a status entry: with length 0 the property
                // is unknown, with a positive length a status code and an optional description
                // follow.
                unknown = (ch == 'X' && length == 0);
                error = (ch == 'X' && length > 0);

                // Defaults for a plain value entry, overwritten below for status entries.
                propstat = 200;
                propstatDescr = "OK";
                value = null;
                if (error) {
                    propstat = 0;
                    ch = partStream.read();
                    digit = (ch >= '0' && ch < '0'+digits.length ? digits[ch-'0'] : -1);
                    if (digit == -1) {
                        propstat = -1;
                    } else {
                        propstat = digit;
                        while (((ch = partStream.read()) >= '0' && ch < '0'+digits.length) 
                               && (digit = digits[ch-'0']) != -1) {
                            propstat *= 10;
                            propstat += digit;
                        }
                    }
                    // The first four counted characters are taken as a three-digit code plus its
                    // terminator, already consumed by the decimal loop; e.g. "DX404 Not Found" has
                    // length 13, leaving 9 bytes for the description.
                    if (length > 4) {
                        length -= 4;
                        propstatDescr = readString(partStream, length, buf);
                        if (TRACE.beDebug()) {
                            TRACE.debugT("parse(IResponseStream)", "{0}X{1} {2}", 
                                         new String[] { Integer.toHexString(length),
                                                        Integer.toString(propstat),
                                                        propstatDescr });
                        }
                    }
                    else {
                        propstatDescr = null;
                        if (TRACE.beDebug()) {
                            TRACE.debugT("parse(IResponseStream)", "{0}X{1}", 
                                         new String[] { Integer.toHexString(length),
                                                        Integer.toString(propstat) });
                        }
                    }
                }
                else if(length > 0) {
                    // In a plain entry such as "5 hello" the hex loop has already consumed the
                    // separator, so exactly 5 bytes are read as the value.
                    value = readString(partStream, length, buf);
                    if (TRACE.beDebug()) {
                        TRACE.debugT("parse(IResponseStream)", "{0} {1}", 
                                     new String[] { Integer.toHexString(length),
                                                    value });
                    }
                    
                }
                else if (unknown) {
                    // 'X' with zero length reports the property as 404 with a null value.
                    propstat = 404;
                    propstatDescr = "NOT FOUND";
                    if (TRACE.beDebug()) {
                        TRACE.debugT("parse(IResponseStream)", "{0}X", 
                                     new String[] { Integer.toHexString(length) });
                    }
                }
                else { //length == 0
                    //no value
                    value = "";
                    // A plain zero length means an empty value, distinct from the null value of
                    // status entries.
                    if (TRACE.beDebug()) {
                        TRACE.debugT("parse(IResponseStream)", "{0}", 
                                     new String[] { Integer.toHexString(length) });
                    }
                }
                //CRLF 
                if((ch = partStream.read()) == '\r') {
                    // Skips the line end after an entry: a '\r' is taken to be followed by '\n',
                    // which is consumed too; a bare '\n' is consumed by the first read alone.
                    partStream.read();
                }
                // Entries pair with properties by position; propindex restarts at zero for each
                // record, and a list shorter than a record's entries makes get throw
                // IndexOutOfBoundsException.
                if (properties != null
                    && !properties.isEmpty()) {
						
                    Property token = (Property)properties.get(propindex++);
                    prop = new PropertyElement(token.name, token.ns);
                    prop.setStatusCode(propstat);
                    prop.setStatusDescription(propstatDescr);
                    prop.setValue(value);
                    res.addChild(prop);
                    prop = null;
                }
                length = 0;
                // Length of the next entry; the loop continues only while it starts with a hex
                // digit.
                ch = partStream.read();
                digit = (ch >= '0' && ch < '0'+digits.length ? digits[ch-'0'] : -1);
                if (digit == -1) {
                    length = -1;
                } else {
                    length = digit;
                    while (((ch = partStream.read()) >= '0' && ch < '0'+digits.length) 
                           && (digit = digits[ch-'0']) != -1) {
                        length <<= 4;
                        length += digit;
                    }
                }
            }

            //CRLF
            if((ch = partStream.read()) == '\r') {
                // Line end after the property entries.
                partStream.read();
            }
			
            length = 0;
            // Hex length of the resource content that follows.
            ch = partStream.read();
            digit = (ch >= '0' && ch < '0'+digits.length ? digits[ch-'0'] : -1);
            if (digit == -1) {
                length = -1;
            } else {
                length = digit;
                while (((ch = partStream.read()) >= '0' && ch < '0'+digits.length) 
                       && (digit = digits[ch-'0']) != -1) {
                    length <<= 4;
                    length += digit;
                }
            }

            //CRLF
            if((ch = partStream.read()) == '\r') {
                partStream.read();
            }

            if (length > 0) {
                if (TRACE.beDebug()) {
                    TRACE.debugT("parse(IResponseStream)", "Content-Length: {0}", 
                                 new String[] { Integer.toHexString(length) });
                }
                // The listener reads the content from partStream within the part opened here, and
                // endPart closes it before the parser reads the next record.
                partStream.beginPart(length);
                listener.notifyResource(res, partStream);
                partStream.endPart(false);
            }
            else if (length == 0) {
                if (TRACE.beDebug()) {
                    TRACE.debugT("parse(IResponseStream)", "Content-Length: 0");
                }
                // A zero length still notifies the listener, but with no stream.
                listener.notifyResource(res, null);
            }
            else {
                if (TRACE.beDebug()) {
                    TRACE.debugT("parse(IResponseStream)", "Content-Length: invalid");
                }
                // A length that does not start with a hex digit is handled like zero: the resource
                // is still delivered, with a null stream.
                listener.notifyResource(res, null);
            }

            //CRLF after response
            if((ch = partStream.read()) == '\r') {
                // Two line ends follow the content, one closing the response and one closing the
                // packet.
                partStream.read();
            }
			
            // CRLF at end of packet
            if((ch = partStream.read()) == '\r') {
                partStream.read();
            }

            // Status of the next record; anything but a positive number here ends the outer loop.
            status = 0;
            ch = partStream.read();
            digit = (ch >= '0' && ch < '0'+digits.length ? digits[ch-'0'] : -1);
            if (digit == -1) {
                status = -1;
            } else {
                status = digit;
                while (((ch = partStream.read()) >= '0' && ch < '0'+digits.length) 
                       && (digit = digits[ch-'0']) != -1) {
                    status *= 10;
                    status += digit;
                }
            }
        }
    }
	
    /**
     * Reads exactly length bytes in chunks no larger than buf and decodes them with _encoding; buf
     * serves only as scratch space and its contents are overwritten.
     */
    private String readString(PartitionInputStream in, int length, byte[] buf) throws IOException {
        // Initial capacity is the smaller of length and buf.length; the output stream grows as
        // needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, buf.length));
        int remaining = length;
        while (remaining > 0) {
            int m = in.read(buf, 0, Math.min(remaining, buf.length));
            // A stream ending before length bytes arrive raises EOFException instead of returning
            // a short string.
            if (m < 0) {
                throw new EOFException();
            }
            out.write(buf, 0, m);
            remaining -= m;
        }
        return out.toString(_encoding);
    }

    // hex digit values indexed by (character - '0')
    private static final byte[] digits = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, -1, -1, -1, -1, -1, -1,
        -1, 10, 11, 12, 13, 14, 15, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, 10, 11, 12, 13, 14, 15, -1, -1, -1, -1, -1, -1, -1, -1, -1
    };

}
