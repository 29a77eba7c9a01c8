package com.sap.dtr.console.deltav;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The <code>WorkspaceReportParameters</code> class defines parameters that
 * specify a workspace report.
 */
public class WorkspaceReportParameters extends ReportParameters
{

    /**
     * @return Returns the groupMembers.
     */
    public List getGroupMembers()
    {
        // Returns the live list, so changes made by callers show up in any request built
        // afterwards. Each element is a Map of restriction keys.
        return groupMembers;
    }

    public void addGroupMembers (Map groupRestrictions)
    {
        // Each map later becomes its own group_spec under member_of_group. Duplicates are kept.
        this.groupMembers.add(groupRestrictions);
    }

    /**
     * @return Returns the noGroupMembers.
     */
    public List getNoGroupMembers()
    {
        return noGroupMembers;
    }

    public void addNoGroupMembers (Map groupRestrictions)
    {
        this.noGroupMembers.add(groupRestrictions);
    }

//--- attribute ----------------------------------------------------------------------------

    /** list of group restrictons .*/
    private List groupMembers = new LinkedList();

    /** list of not part of group restrictons.*/
    private List noGroupMembers = new LinkedList();
}
