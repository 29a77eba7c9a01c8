package com.sap.dtr.client.lib.protocol.multipart;

import com.sap.dtr.client.lib.protocol.HTTPException;

import java.io.IOException;

/**
 * A part parser knows how to get a part's contents from a part's stream.
 *
 */
public interface IPartParser
{
    /**
     * Is the parser self-delimiting?
     * A self-delimiting parser will parse the part's stream all by itself and 
     * return the part's content. A non-self-delimiting will just peek at the 
     * beginning of the part's stream and return just that.
     * @param part The part.
     * @return <code>true</code> if the parser is self-delimiting, false otherwise.
     */
    boolean isSelfDelimiting(IResponsePart part);

    /**
     * Parse part's stream and set its content.
     * 
     * If the part is self-delimiting, this should be called before any entries have been returned 
     * by the parser.
     * If the part is not self-delimiting, the parser can't guarantee the correct behavior to 
     * function after other entries have been returned by the parser.
     *           
     * @param part the part to read stream from
     * @throws HTTPException
     * @throws IOException
     */
    void parse(IResponsePart part) throws HTTPException, IOException;
}
