/*
 * Builds the XML body of an activity-intersection report request, always addressed to the
 * repository root. The constructor only stores its arguments. getBody writes the elements in a
 * fixed order: an integration or propagation wrapper, then optional source and target workspace
 * hrefs, an optional activity set, an optional max level, and, for propagation only, group
 * restrictions written by VsGroupReportRequest.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.basis.xml.IXmlBuilder;
import com.sap.dtr.console.basis.xml.XmlBuilder;
import com.sap.dtr.console.namespace.PropertyNamesList;

import java.util.Iterator;
import java.util.Map;

public class ActivityIntersectionRequest extends BaseReportRequest{

    private boolean integration;
    private String sourceWorkspace;
    private String targetWorkspace;
    private Path[] activitySets;
    private int maxLevel;
    private ActivityIntersectionRequestParameters params;

    public ActivityIntersectionRequest(
        Session session,
        PropertyNamesList selectedProperties,
        boolean integration,
        String sourceWorkspace,
        String targetWorkspace,
        Path[] activitySets,
        int maxLevel,
        ActivityIntersectionRequestParameters parameters
    ) {
        super(session, Path.ROOT, selectedProperties);
        this.integration = integration;
        this.sourceWorkspace = sourceWorkspace;
        this.targetWorkspace = targetWorkspace;
        this.activitySets = activitySets;
        this.maxLevel=maxLevel;

        params=parameters;
    }

    protected HttpBody getBody() {
        IXmlBuilder b = XmlBuilder.create();
        b.startXml()
            .open_XCM_activity_intersection_report();
        
        if (integration) {
            b.open_XCM_integration();
        } else {
            b.open_XCM_propagation();
        }
        
        // An empty workspace name leaves its element out.
        if (!"".equals(sourceWorkspace)) {
        b.open_XCM_source_workspace()
            .href(this.getSession().createHref(sourceWorkspace)).close_XCM_source_workspace();
        }
        
        if (!"".equals(targetWorkspace)) {
        b.open_XCM_target_workspace()
            .href(this.getSession().createHref(targetWorkspace)).close_XCM_target_workspace();
        }
        
        // activitySets must not be null; an empty array writes no activity-set element.
        if (activitySets.length > 0) {
            b.open_DAV_activity_set();
            
            for (int i=0; i < activitySets.length; i++) {
                b.href(this.getSession().createHref(activitySets[i]));
            }
                
            b.close_DAV_activity_set();
        }
        
        // A negative level such as -1 sends no limit, while 0 is written as "0".
        if (maxLevel > -1) {
            b.open_XCM_max_level().text(String.valueOf(maxLevel)).close_XCM_max_level();
        }
        
        
        // Group restrictions are written only for propagation, and only when at least one list is
        // non-empty; params is dereferenced here, so it must not be null.
        if (!(params.getGroupMembers().isEmpty() && params.getNoGroupMembers().isEmpty()) && !integration) {
        if (!params.getGroupMembers().isEmpty()) {
            for (Iterator i = params.getGroupMembers().iterator(); i.hasNext(); ) {
                
                // Each member-of restriction map is written directly inside the wrapper.
                VsGroupReportRequest.createXmlForGroupRestriction(b, (Map)i.next());
                
            }
                
        }
        if (!params.getNoGroupMembers().isEmpty()) {
            // All not-member restrictions share one not-member-of-group element.
            b.open_XCM_not_member_of_group();
            for (Iterator i = params.getNoGroupMembers().iterator(); i.hasNext(); ) {
                VsGroupReportRequest.createXmlForGroupRestriction(b, (Map)i.next());
            }
            b.close_XCM_not_member_of_group();
        }
        }
        
        // The same flag chose the opening element, so the wrapper always closes with its matching
        // tag.
        if (integration) {
            b.close_XCM_integration();
        } else {
            b.close_XCM_propagation();
        }
        b.close_XCM_activity_intersection_report();
        
        return b.createRequestBody();
    }

}
