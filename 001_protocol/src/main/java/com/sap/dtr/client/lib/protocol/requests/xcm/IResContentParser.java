package com.sap.dtr.client.lib.protocol.requests.xcm;

import com.sap.dtr.client.lib.protocol.HTTPException;
import com.sap.dtr.client.lib.protocol.IResponseStream;
import com.sap.dtr.client.lib.protocol.requests.IResourceListener;

import java.io.IOException;
import java.util.List;

/**
 * Parser for resource content responses.
 * 
 */
interface IResContentParser {

    /**
     * Parse the response stream and report the content to the listener.
     * 
     */
    public abstract void parse(IResponseStream stream, IResourceListener listener, List ids)
            throws HTTPException, IOException;
}
