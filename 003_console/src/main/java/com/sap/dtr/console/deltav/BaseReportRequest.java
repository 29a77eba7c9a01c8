/*
 * Common base for REPORT requests on a resource path; it holds the property names that subclasses
 * write into the select part of the body.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.namespace.PropertyNamesList;

public abstract class BaseReportRequest extends HttpRequest {
    public PropertyNamesList getSelectedProperties() {
        return selectedProperties;
    }

    /**
     * Protected, so subclasses read it directly when building the body.
     */
    protected PropertyNamesList selectedProperties;

    protected BaseReportRequest(Session session, Path resourcePath, PropertyNamesList selectedProperties) {
        super(session, "REPORT", resourcePath);
        this.selectedProperties = selectedProperties;
    }
}
