/*
 * Builds the XML body of a REPORT request whose root element is XCM:versionsetgroup-query. The
 * body has a select part naming plain and expanded properties, and a where part that narrows the
 * result by workspace URIs and version-set group specs. Callers register specs through
 * addGroupSpec and then call prepareRequestEntity. That method writes everything into a new
 * StringEntity, stores it through setRequestEntity and returns it. The properties, expand tree,
 * namespaces and workspace set come from fields inherited from BaseReport.
 */
package com.sap.dtr.client.lib.protocol.requests.xcm;

import com.sap.dtr.client.lib.protocol.IRequestEntity;
import com.sap.dtr.client.lib.protocol.XCM;
import com.sap.dtr.client.lib.protocol.entities.StringEntity;
import com.sap.dtr.client.lib.protocol.requests.dav.ExpandPropertyDef;
import com.sap.dtr.client.lib.protocol.util.Encoder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VersionSetGroupReport extends BaseReport {
    
    /**
     * Specs are kept in insertion order and written as one flat group-specs element, with no
     * member or not-member split.
     */
    private List specs;
    
    public VersionSetGroupReport(String hrefValue) {
        // The HTTP method is REPORT, and hrefValue goes to BaseReport unchanged.
        super("REPORT", hrefValue);
        this.specs = new ArrayList();
        // Registering the XCM prefix here puts it among the root's namespace declarations, which
        // every XCM: element written later relies on.
        addNamespace("XCM:", XCM.NAMESPACE);
    }
    
    public void addGroupSpec(VersionSetGroupSpec spec) {
        specs.add(spec);
    }
    
    /**
     * The whole body is rebuilt from current state on each call, so specs added afterwards appear
     * only after the next call.
     */
    public IRequestEntity prepareRequestEntity() {
        StringEntity request = null;
        
        request = new StringEntity("text/xml", "UTF-8");
        
        // doc header
        request.append("<?xml version=\"1.0\" encoding=\"")
            .append("utf-8")
            .append("\"?>");
        
        // begin req.
        request.append("<").append("XCM:").append("versionsetgroup-query");
        // The default namespace is DAV:, so unprefixed elements such as select, prop, where and
        // href belong to it.
        request.append(" xmlns=\"DAV:\"");
        
        // namespace handling
        if (this.namespaces != null && this.namespaces.size() > 0) {
            // Each registered prefix becomes an xmlns attribute on the root element, in the map's
            // iteration order.
            Iterator i = this.namespaces.keySet().iterator();

            String key = null;
            while (i.hasNext()) {
                key = (String)i.next();
                request.append(" xmlns:")
                    .append(key)
                    .append("=\"")
                    .append(this.namespaces.get(key))
                    .append("\"");
            }
        }

        // close tag
        request.append(">");

        // select element
        if (this.properties != null || this.top.firstChild != null) {
            // <select>
            super.addOpeningTag(request, "select", true);

            // <prop>
            if (this.properties != null) {
                // A properties list that is non-null but empty still produces an empty prop
                // element.
                super.addOpeningTag(request, "prop", false);

                for (int i = 0; i < this.properties.size(); i++) {
                    // Each name is written as given as an empty element, so "displayname" becomes
                    // <displayname/> in the DAV default namespace.
                    request.append("<")
                        .append((String)this.properties.get(i))
                        .append("/>");
                }

                // </prop>
                super.addClosingTag(request, "prop", false);
            }

            // expanded properties
            if (this.top.firstChild != null) {
                // Walks the sibling chain of top-level expand definitions, and appendChildren
                // writes each one in turn.
                ExpandPropertyDef defChild = this.top.firstChild;
                while (defChild != null) {
                    super.appendChildren(request, defChild);
                    defChild = defChild.next;
                }
            }

            // </select>
            super.addClosingTag(request, "select", true);
        }

        // where element
        if ((this.workspaceSet != null && this.workspaceSet.size() > 0) ||
            (this.specs != null && this.specs.size() > 0)) {
            // <where>
            super.addOpeningTag(request, "where", true);
            
            if (this.workspaceSet != null && this.workspaceSet.size() > 0) {
                // <workspace-set>
                super.addOpeningTag(request, "workspace-set", true);

                // Only reached for a non-empty set, so the workspace-set element never comes out
                // empty.
                Iterator it = this.workspaceSet.iterator();
                String uri;
                while (it.hasNext()) {
                    // Each URI is XML-encoded before being written as an href, so an ampersand in
                    // a URI becomes an entity reference.
                    uri = (String)it.next();

                    // <href>
                    super.addStringInsideElement(request, 
                            "href", 
                            Encoder.encodeXml(uri), 
                            false);
                }

                // </workspace-set>
                super.addClosingTag(request, "workspace-set", true);
            }

            // Writes nothing for an empty list, so a where holding only workspace URIs contains
            // just workspace-set.
            VersionSetGroupSpec.prepareRequestEntities(request, specs);
            
            // </where>
            super.addClosingTag(request, "where", true);
        }
        
        // </versionsetgroup-query>
        super.addClosingTag(request, "versionsetgroup-query", true);

        // Keeps the entity on the request as well as returning it.
        this.setRequestEntity(request);
        
        return request;
    }
    
}
