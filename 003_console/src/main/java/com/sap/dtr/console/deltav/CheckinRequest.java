/*
 * Sends a CHECKIN for the resource path with an XML body. The body is an empty checkin element
 * unless the keep or fork flags add their markers.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.basis.xml.IXmlBuilder;

public class CheckinRequest extends HttpXmlRequest {
    private final boolean keep;
    private final boolean fork;

    public CheckinRequest(Session session, Path resourcePath, boolean keep, boolean fork) {
        super(session, "CHECKIN", resourcePath);
        this.keep = keep;
        this.fork = fork;
    }

    protected void writeXml(IXmlBuilder b) {
        b.open_DAV_checkin();
        if (keep) {
            b.empty_DAV_keep_checked_out();
        }
        if (fork) {
            b.empty_DAV_fork_ok();
        }
        b.close_DAV_checkin();
    }
}
