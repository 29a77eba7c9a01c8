/*
 * Builds the XML body of a version-set group query report aimed at the repository root. The body
 * has a select part that lists the requested properties and a where part that holds only the
 * filters the parameters actually set. The creator and name prefix become text elements, and each
 * workspace path is turned into an href through the session. The group attribute map becomes a
 * single group spec. The static createXmlForGroupRestriction writes that spec and is also called
 * from WorkspaceReportRequest; it appends to the builder it is given, so callers open and close
 * any enclosing element themselves.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.basis.xml.IXmlBuilder;
import com.sap.dtr.console.basis.xml.XmlBuilder;
import com.sap.dtr.console.namespace.PropertyNamesList;

import java.util.Iterator;
import java.util.Map;

/**
 * The <code>VsGroupReportRequest</code> class defines a group report request.
 */
public class VsGroupReportRequest extends BaseReportRequest
{
// --- constructors --------------------------------------------------------------------------

    /**
     * Creates a new group report request.
     *
     * @param   session             the current session
     * @param   params              the parameters of the report request
     * @param   selectedProperties  the properties to be fetched
     */
    public VsGroupReportRequest(
        Session              session,
        VsGroupReportParameters   params,
        PropertyNamesList    selectedProperties)
    {
        // The request is aimed at the root path, and all narrowing is done by the where elements
        // built in getBody.
        super(session, Path.ROOT, selectedProperties);
        this.params = params;
    }

// --- other methods ------------------------------------------------------------------------

    protected HttpBody getBody()
    {
        IXmlBuilder b = XmlBuilder.create();
        b.startXml()
            .open_XCM_versionsetgroup_query().open_XCM_select()
                .emptyExpandedPropertyTags(selectedProperties)
            .close_XCM_select().open_XCM_where();
        // A null value means no restriction, so the element is left out entirely rather than sent
        // empty.
        if (params.getCreator() != null)
        {
            b.open_XCM_user().text(params.getCreator()).close_XCM_user();
        }
        if (params.getNamePrefix() != null)
        {
            b.open_XCM_name_prefix().text(params.getNamePrefix()).close_XCM_name_prefix();
        }
        // An empty workspace list omits the whole set. With paths /a and /b, two href elements are
        // written inside one set, in list order; each list entry must be a Path or the cast fails.
        if (!params.getWorkspaces().isEmpty())
        {
            b.open_XCM_workspace_set();
            Iterator i = params.getWorkspaces().iterator();
            while (i.hasNext())
            {
                b.href(getSession().createHref((Path)i.next()));
            }
            b.close_XCM_workspace_set();
        }
        // getGroupAttribs must not return null, because isEmpty is called on it with no check.
        Map attribs = params.getGroupAttribs();
        if (!attribs.isEmpty())
        {
            b.open_XCM_group_specs();
            createXmlForGroupRestriction(b, attribs);
            b.close_XCM_group_specs();
        }
        // Closing must mirror the opening order: where first, then the query element.
        b.close_XCM_where().close_XCM_versionsetgroup_query();
        return b.createRequestBody();
    }

    /**
     * Writes one group spec element. Each entry whose key is type, state, extState, creator or
     * memberCreator becomes the matching child element, with the value as its text, and other keys
     * are skipped. For example, {type=x, foo=y} yields a spec holding only a group type of x. Keys
     * and values must be Strings, child order follows the map's iteration order, and an empty map
     * still writes an empty spec. The same builder is returned for chaining.
     */
    public static IXmlBuilder createXmlForGroupRestriction(IXmlBuilder b, Map restrictions)
    {
        b.open_XCM_group_spec();

        Iterator i = restrictions.entrySet().iterator();
        while (i.hasNext())
        {
            Map.Entry actEntry = (Map.Entry) i.next();
            String key = (String) actEntry.getKey();
            // A null key throws NullPointerException here.
            if (key.equals("type"))
            {
                b.open_XCM_group_type().text((String)actEntry.getValue()).close_XCM_group_type();
            }
            else if (key.equals("state"))
            {
                b.open_XCM_group_state().text((String)actEntry.getValue()).close_XCM_group_state();
            }
            else if (key.equals("extState"))
            {
                b.open_XCM_group_external_state().text((String)actEntry.getValue()).close_XCM_group_external_state();
            }
            else if (key.equals("creator"))
            {
                b.open_XCM_group_creator().text((String)actEntry.getValue()).close_XCM_group_creator();
            }
            else if (key.equals("memberCreator"))
            {
                b.open_XCM_group_member_creator().text((String)actEntry.getValue()).close_XCM_group_member_creator();
            }
        }

        b.close_XCM_group_spec();

        return b;
    }

// --- attributes ----------------------------------------------------------------------------

    private VsGroupReportParameters params;
}
