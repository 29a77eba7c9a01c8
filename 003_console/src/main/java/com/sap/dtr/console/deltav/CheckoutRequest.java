/*
 * Sends a CHECKOUT for a resource path with an XML body. The body always holds apply-to-version
 * and the activity href, adds an exclusive marker on request, and adds a checked-out href when a
 * specific version is given. The four-argument constructor leaves that version null, so no
 * checked-out element is written.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.basis.xml.IXmlBuilder;

public class CheckoutRequest extends HttpXmlRequest {
    /**
     * Null for a version-controlled resource checkout; otherwise its href goes into the
     * checked-out element.
     */
    private final Path versionToCheckout;
    private final Path activity;
    private final boolean exclusive;

    /** version controlled resource checkout */
    public CheckoutRequest(Session session, Path resourcePath, Path activity, boolean exclusive) {
        super(session, "CHECKOUT", resourcePath);
        this.versionToCheckout = null;
        this.activity = activity;
        this.exclusive = exclusive;
    }

    /** version checkout */
    public CheckoutRequest(Session session, Path resourcePath, Path versionToCheckout, Path activity, boolean exclusive) {
        super(session, "CHECKOUT", resourcePath);
        this.versionToCheckout = versionToCheckout;
        this.activity = activity;
        this.exclusive = exclusive;
    }

    protected void writeXml(IXmlBuilder b) {
        b.open_DAV_checkout();
        // Written for both kinds of checkout.
        b.empty_DAV_apply_to_version();
        if (exclusive) {
            b.empty_XCM_exclusive();
        }
        b.open_DAV_activity_set();
        // The activity path is turned into a full href by the session.
        b.href(getSession().createHref(activity));
        b.close_DAV_activity_set();

        if (versionToCheckout != null) {
            b.open_XCM_checked_out().
              href(getSession().createHref(versionToCheckout)).
              close_XCM_checked_out();
        }

        b.close_DAV_checkout();
    }
}
