/*
 * Sends a SEARCH request to the repository root; the body wraps the query text in an IMS query
 * element inside a DAV searchrequest element.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.basis.xml.IXmlBuilder;
import com.sap.dtr.console.namespace.Namespace;

public class SearchRequest extends HttpXmlRequest {
    private final String query;

    public SearchRequest(Session session, String query) {
        super(session, "SEARCH", Path.ROOT);

        this.query = query;
    }

    protected void writeXml(IXmlBuilder b) {
        // The IMS namespace is registered before any element using its prefix is opened.
        b.withNamespace(new Namespace("http://tssap.dtr.sap.com/ims", "IMS")); //$NON-NLS-1$ //$NON-NLS-2$
        b.open_DAV_searchrequest();
        b.open_IMS_dtr_ims_query_complete_fetch();
        b.text(query);
        b.close_IMS_dtr_ims_query_complete_fetch();
        b.close_DAV_searchrequest();            
    }
}
