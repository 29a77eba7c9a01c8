package com.sap.dtr.client.lib.protocol.requests.xcm;

import com.sap.dtr.client.lib.protocol.requests.XMLRequest;
import com.sap.dtr.client.lib.protocol.requests.dav.Depth;

/**
 *
 * A RevertRequest (XCM protocol) reverts the changes made to a 
 * WORKING-RESOURCE under version-control by an activity.
 *
 */
public class RevertRequest extends XMLRequest {

    /**
     * Constructs a <code>RevertRequest</code>
     * with a default request entity. The argument `path'
     * is the i-node DAV path of the working-resource to be reverted. 
     */
    public RevertRequest(String path) {
        // Without an explicit depth only the resource itself is reverted.
        this(path, Depth.DEPTH_0);
    }

    /**
     * Constructs a <code>RevertRequest</code> for history alias resources.
     * @param path Path of the history alias.
     * @param depth Determines whether to revert properties of members (DEPTH_INFINITY)
     * or not (DEPTH_0).
     */
    public RevertRequest(String path, Depth depth) {
        super("REVERT", path);
        setDepth(depth);
    }
	
    /**
     * Any Depth other than 0, 1 or infinity leaves the current header unchanged.
     */
    public void setDepth(Depth depth) {
        if (depth.equals(Depth.DEPTH_0)) {
            setHeader("Depth", "0");
        }
        else if (depth.equals(Depth.DEPTH_1)) {
            setHeader("Depth", "1");
        }
        else if (depth.equals(Depth.DEPTH_INFINITY)) {
            setHeader("Depth", "infinity");
        }
    }

}
