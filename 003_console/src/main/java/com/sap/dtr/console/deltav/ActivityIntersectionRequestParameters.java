/*
 * Holds two lists of group restriction maps for an activity intersection request; each add call
 * appends one map, and the getters return the lists themselves.
 */
package com.sap.dtr.console.deltav;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ActivityIntersectionRequestParameters extends ReportParameters {
    /**
     * Both lists start empty, so callers can test isEmpty without a null check.
     */
    private List groupMembers = new LinkedList();
    private List noGroupMembers = new LinkedList();
    
    public ActivityIntersectionRequestParameters() {
    }

    public List getGroupMembers() {
        return groupMembers;
    }
    
    public void addGroupMembers(Map groupRestrictions) {
        groupMembers.add(groupRestrictions);
    }
    
    public List getNoGroupMembers() {
        return noGroupMembers;
    }
    
    public void addNoGroupMembers(Map groupRestrictions) {
        noGroupMembers.add(groupRestrictions);
    }
}
