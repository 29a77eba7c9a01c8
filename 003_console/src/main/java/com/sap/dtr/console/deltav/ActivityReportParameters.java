/*
 * Adds a version set state to the report parameters; ActivityReportRequest filters on "open" or
 * "closed" and ignores any other value, including null.
 */
package com.sap.dtr.console.deltav;

public class ActivityReportParameters extends ReportParameters {
    
    private String versionSetState;

    public ActivityReportParameters() {
    }
    
    public String getVersionSetState() {
        return versionSetState;
    }

    public void setVersionSetState(String versionSetState) {
        this.versionSetState = versionSetState;
    }
}
