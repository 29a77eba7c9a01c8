/*
 * Builds the REPORT body for a collision query against the repository root. The select part lists
 * the chosen property names. The where part adds a workspace set, collision state, collision type
 * and ISN range, each only when it is set in the parameters.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.basis.xml.IXmlBuilder;
import com.sap.dtr.console.basis.xml.XmlBuilder;
import com.sap.dtr.console.namespace.PropertyNamesList;

import java.util.Iterator;

public class CollisionReportRequest extends BaseReportRequest {
    private CollisionReportParameters params;

    public CollisionReportRequest(Session session, CollisionReportParameters params, PropertyNamesList selectedProperties){
        // Always addressed to Path.ROOT; workspaces narrow the query inside the body instead.
        super(session, Path.ROOT, selectedProperties);
        this.params = params;
    }

    protected HttpBody getBody() {
        IXmlBuilder b = XmlBuilder.create();
        b.startXml().
            open_XCM_collision_query().
                open_XCM_select().
                    emptyExpandedPropertyTags(selectedProperties).
                close_XCM_select().
                open_XCM_where();

        // An empty workspace list writes no workspace-set element at all.
        if (!params.getWorkspaces().isEmpty()) {
            b.open_XCM_workspace_set();
            for (Iterator i = params.getWorkspaces().iterator(); i.hasNext();) {
                b.href(getSession().createHref((Path)i.next()));
            }
            b.close_XCM_workspace_set();
        }
        if (params.getCollisionState() != null) {
            b.open_XCM_collision_state().
                text(params.getCollisionState()).
              close_XCM_collision_state();
        }
        if (params.getCollisionType() != null) {
            b.open_XCM_collision_type().
                text(params.getCollisionType()).
              close_XCM_collision_type();
        }
        int fromIsn = params.getFromIsn();
        int toIsn = params.getToIsn();
        // Example: fromIsn 5 and toIsn -1 give an isn-range with only from 5; both at -1 give no
        // range element.
        if (fromIsn != -1 || toIsn != -1) {
            b.open_XCM_isn_range();
            if (fromIsn != -1) {
                b.open_XCM_from();
                b.text(Integer.toString(fromIsn));
                b.close_XCM_from();
            }
            if (toIsn != -1) {
                b.open_XCM_to();
                b.text(Integer.toString(toIsn));
                b.close_XCM_to();
            }
            b.close_XCM_isn_range();
        }
        b.close_XCM_where().
          close_XCM_collision_query();

        return b.createRequestBody();
    }

}
