/*
 * Builds an expand-property report request for the selected properties, with a caller-chosen Depth
 * header.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.basis.xml.IXmlBuilder;
import com.sap.dtr.console.basis.xml.XmlBuilder;
import com.sap.dtr.console.namespace.PropertyNamesList;

public class ExpandPropertyReportRequest extends BaseReportRequest {

    /**
     * The constructor always overwrites this default, so a null argument is sent as the Depth
     * value instead of infinite.
     */
    private String depth = "infinite";

    public ExpandPropertyReportRequest(Session session, Path resourcePath, String depth, PropertyNamesList selectedProperties) {
        super(session, resourcePath, selectedProperties);
        this.depth = depth;
    }

    protected void getRequestSpecificHeaders(HttpHeaders headers) {
        headers.add(new HttpHeader("Depth", depth));
    }

    /**
     * Each selected property becomes an empty tag inside the expand-property element.
     */
    @Override
    protected HttpBody getBody() {
        IXmlBuilder b = XmlBuilder.create();
        b
            .startXml()
            .open_DAV_expand_property()
            .emptyExpandedPropertyTags(selectedProperties)
            .close_DAV_expand_property();

        return b.createRequestBody();
    }
}
