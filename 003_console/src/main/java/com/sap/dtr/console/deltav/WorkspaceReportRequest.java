/*
 * Builds the XML body of a workspace query report aimed at the repository root. The select part
 * wraps the requested property tags in a DAV prop element. The where part adds creator and name
 * prefix when they are non-null, plus group membership filters. Each map in the member list and in
 * the not-member list is written as one group spec by
 * VsGroupReportRequest.createXmlForGroupRestriction. These specs are grouped under member-of and
 * not-member-of elements inside a single group specs element.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.basis.xml.IXmlBuilder;
import com.sap.dtr.console.basis.xml.XmlBuilder;
import com.sap.dtr.console.namespace.PropertyNamesList;

import java.util.Iterator;
import java.util.Map;

/**
 * The class <code>WorkspaceReportRequest</code> defines a workspace report request.
 */
public class WorkspaceReportRequest extends BaseReportRequest
{
// --- constructors --------------------------------------------------------------------------

    /**
     * Creates a new workspace report request.
     *
     * @param   session             the current session
     * @param   selectedProperties  the properties to be fetched
     * @param   params              the parameters of the report request
     */
    public WorkspaceReportRequest(
        Session              session,
        PropertyNamesList    selectedProperties,
        WorkspaceReportParameters params)
    {
        super(session, Path.ROOT, selectedProperties);
        this.params = params;
    }

// --- other methods ------------------------------------------------------------------------

    protected HttpBody getBody()
    {
        IXmlBuilder b = XmlBuilder.create();
        // Unlike the group report, plain property tags are used and are wrapped in a DAV prop
        // element.
        b.startXml()
            .open_XCM_workspace_query().open_XCM_select().open_DAV_prop()
            .emptyPropertyTags(selectedProperties).close_DAV_prop().close_XCM_select().open_XCM_where();

        if (params.getCreator() != null)
        {
            b.open_XCM_user().text(params.getCreator()).close_XCM_user();
        }
        
        if (params.getNamePrefix() != null)
        {
            b.open_XCM_name_prefix().text(params.getNamePrefix()).close_XCM_name_prefix();
        }
        // The group specs element is written only if at least one list is non-empty. One member
        // map with an empty not-member list gives group specs containing just a member-of element
        // with one spec.
        if (!params.getGroupMembers().isEmpty() || !params.getNoGroupMembers().isEmpty())
        {
            b.open_XCM_group_specs();
            if (!params.getGroupMembers().isEmpty())
            {
                b.open_XCM_member_of_group();
                Iterator i = params.getGroupMembers().iterator();
                while (i.hasNext())
                {
                    // Each entry must be a Map, and each one writes its own group spec, so two
                    // maps produce two sibling spec elements.
                    VsGroupReportRequest.createXmlForGroupRestriction(b, (Map)i.next());
                }
                b.close_XCM_member_of_group();
            }
            if (!params.getNoGroupMembers().isEmpty())
            {
                b.open_XCM_not_member_of_group();
                Iterator i = params.getNoGroupMembers().iterator();
                while (i.hasNext())
                {
                    VsGroupReportRequest.createXmlForGroupRestriction(b, (Map)i.next());
                }
                b.close_XCM_not_member_of_group();
            }
            b.close_XCM_group_specs();
        }
        
        // Closing must mirror the opening order: where first, then the query element.
        b.close_XCM_where().close_XCM_workspace_query();
        
        return b.createRequestBody();
    }

// --- attributes ----------------------------------------------------------------------------

    private WorkspaceReportParameters params;
}
