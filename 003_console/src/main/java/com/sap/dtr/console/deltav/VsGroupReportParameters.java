package com.sap.dtr.console.deltav;

import java.util.Collections;
import java.util.Map;

public class VsGroupReportParameters extends ReportParameters {

    /**
     * Defaults to the immutable empty map, so putting into the default throws
     * UnsupportedOperationException.
     */
    private Map groupAttribs = Collections.EMPTY_MAP;

    /**
     * @return groupAttribs Map
     */
    public Map getGroupAttribs() {
        return groupAttribs;
    }

    /**
     * Sets the groupAttribs.
     * @param groupAttribs The groupAttribs to set
     */
    public void setGroupAttribs(Map groupAttribs) {
        this.groupAttribs = groupAttribs;
    }

}
