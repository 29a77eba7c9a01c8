package com.sap.dtr.client.lib.protocol.requests.xcm;

import com.sap.dtr.client.lib.protocol.IRequestEntity;
import com.sap.dtr.client.lib.protocol.XCM;
import com.sap.dtr.client.lib.protocol.entities.CollisionState;
import com.sap.dtr.client.lib.protocol.entities.CollisionType;
import com.sap.dtr.client.lib.protocol.entities.MultiStatusEntity;
import com.sap.dtr.client.lib.protocol.entities.ResourceElement;
import com.sap.dtr.client.lib.protocol.entities.StringEntity;
import com.sap.dtr.client.lib.protocol.requests.MultiStatusRequest;
import com.sap.dtr.client.lib.protocol.requests.dav.ExpandPropertyDef;
import com.sap.dtr.client.lib.protocol.util.Encoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * CollisionReport request.
 * 
 */
public class CollisionReport extends MultiStatusRequest {

    /** <code>select</code> properties. */
    private ArrayList properties;
    /** Root of the expanded property tree. */
    private ExpandPropertyDef top;
    /** Namespaces for extracting properties. */
    private HashMap namespaces;
    /** <code>workspace-set</code>. */
    private ArrayList workspaceSet;
    /** Querying <code>active-version-owner</code>. */
    private String activeVersionOwner;
    /** Querying <code>integrate-version-owner</code>. */
    private String integrateVersionOwner;
    /** Querying <code>owner</code>. */
    private String owner;
    /** Querying <code>creation-date</code>. */
    private String creationDateFrom, creationDateTo;
    /** Querying <code>creator-displayname</code>. */
    private String createdBy;
    /** Querying <code>resolution-date</code>. */
    private String resolutionDateFrom, resolutionDateTo;
    /** Querying <code>resolved-by</code>. */
    private String resolvedBy;
    /** Querying <code>isn</code> / <code>resolving-isn</code>. */
    private String sequenceNumber, resolvingSequenceNumber;
    /** Querying <code>integrated-activity</code> / <code>resolving-activity</code>. */
    private String integratedActivity, resolvingActivity;
    /** Querying <code>collision-state</code>. */
    private CollisionState collisionState;
    /** Querying <code>collision-type</code>. */
    private CollisionType collisionType;

    /**
     * Construct <code>CollisionReport</code>.
     * 
     * @param path path.
     */
    public CollisionReport(String path) {
        // The collision state and type start at ALL, which writes no filter element, and the XCM
        // prefix is registered up front because every element name in the body uses "XCM:".
        super("REPORT", path);
        collisionState = CollisionState.ALL;
        collisionType = CollisionType.ALL;
        // The nameless root is never written itself; only its children appear inside the select
        // clause.
        top = new ExpandPropertyDef("");
        // The trailing colon is stripped in addNamespace, so this declares the prefix "XCM".
        addNamespace("XCM:", XCM.NAMESPACE);
    }

    /**
     * Add a property to the <code>select</code> clause.
     * 
     * @param name qualified name of the property.
     */
    public void addSelectProperty(String name) {
        // The list is created on first use; while it stays null, no prop element is written.
        if (properties == null)
            properties = new ArrayList();
        properties.add(name);
    }

    /**
     * Add a property to the <code>select</code> clause.
     * 
     * @param name local name of the property.
     * @param namespaceURI namespace URI.
     */
    public void addSelectProperty(String name, String namespaceURI) {
        int n;
        // A prefix is registered only when the colon sits past the first character. For example,
        // "my:foo" maps "my" to the URI, while "foo" or ":foo" adds the name with no declaration.
        // The name itself is kept with its prefix.
        n = name.indexOf(':');
        if (n > 0)
            addNamespace(name.substring(0, n), namespaceURI);
        addSelectProperty(name);
    }

    /**
     * Add multiple properties to the <code>select</code> clause.
     * 
     * @param names array of qualified property names.
     */
    public void addSelectProperty(String[] names) {
        // Duplicate names are kept and written twice; a null array throws before anything is
        // added.
        if (properties == null)
            properties = new ArrayList();
        for (int i = 0; i < names.length; i++)
            properties.add(names[i]);
    }

    /**
     * Add a property to the <code>prop-include</code> clause. <code>parent</code> can be
     * <code>null</code> which means a top level property expanded will be added. Otherwise, the
     * property will be added as a child to the parent property.
     * 
     * @param name qualified name of the property.
     * @param parent parent property.
     * @return new property added.
     */
    public ExpandPropertyDef addPropertyExpand(String name, ExpandPropertyDef parent) {
        ExpandPropertyDef theDef;

        theDef = new ExpandPropertyDef(name);
        addPropertyExpand(theDef, parent);
        return theDef;
    }

    /**
     * Add a property to the <code>prop-include</code> clause. <code>parent</code> can be
     * <code>null</code> which means a top level property expanded will be added. Otherwise, the
     * property will be added as a child to the parent property.
     * 
     * @param name local name of the property.
     * @param namespaceURI namespace URI.
     * @param parent parent property.
     * @return new property added.
     */
    public ExpandPropertyDef addPropertyExpand(String name, String namespaceURI,
            ExpandPropertyDef parent) {
        ExpandPropertyDef theDef;

        theDef = new ExpandPropertyDef(name, namespaceURI);
        addPropertyExpand(theDef, parent);
        return theDef;
    }

    /**
     * Add a property to the <code>prop-include</code> clause. <code>parent</code> can be
     * <code>null</code> which means a top level property expanded will be added. Otherwise, the
     * property will be added as a child to the parent property.
     * 
     * @param theDef property definition.
     * @param parent parent property.
     */
    public void addPropertyExpand(ExpandPropertyDef theDef, ExpandPropertyDef parent) {
        // A null parent attaches the definition at the top level, directly under the root.
        if (parent != null) {
            parent.addChild(theDef);
        } else {
            top.addChild(theDef);
        }
    }

    /**
     * Add a namespace mapping to the request entity.
     * 
     * @param prefix namespace prefix.
     * @param namespaceURI URI for the prefix.
     */
    public void addNamespace(String prefix, String namespaceURI) {
        if (namespaces == null)
            namespaces = new HashMap();
        // A prefix given with or without its colon maps to the same key, so "XCM:" and "XCM" are
        // one entry and a later call replaces the URI.
        if (prefix.endsWith(":"))
            namespaces.put(prefix.substring(0, prefix.length() - 1), namespaceURI);
        else
            namespaces.put(prefix, namespaceURI);
    }

    /**
     * Add workspace to the <code>workspace-set</code> clause.
     * 
     * @param path corresponding workspace's path.
     */
    public void addWorkspaceQuery(String path) {
        if (workspaceSet == null)
            workspaceSet = new ArrayList();
        workspaceSet.add(path);
    }

    /**
     * Query for <code>owner</code>.
     * 
     * @param owner owner of the activity.
     */
    public void addOwnerQuery(String owner) {
        this.owner = owner;
    }

    /**
     * Query for <code>active-version-owner</code>.
     * 
     * @param owner
     */
    public void addActiveVersionOwnerQuery(String owner) {
        this.activeVersionOwner = owner;
    }

    /**
     * Query for <code>integrate-version-owner</code>.
     * 
     * @param owner
     */
    public void addIntegrateVersionOwnerQuery(String owner) {
        this.integrateVersionOwner = owner;
    }

    /**
     * Query for <code>collision-state</code>.
     * 
     * @param state collision state.
     */
    public void addCollisionStateQuery(CollisionState state) {
        this.collisionState = state;
    }

    /**
     * Query for <code>creation-date</code>.
     * 
     * @param from creation date from.
     * @param to creation date to.
     */
    public void addCreationDateQuery(String from, String to) {
        this.creationDateFrom = from;
        this.creationDateTo = to;
    }

    /**
     * Query for <code>creator-displayname</code>.
     * 
     * @param createdBy displayname of the user who planned this activity.
     */
    public void addCreatedByQuery(String createdBy) {
        this.createdBy = createdBy;
    }

    /**
     * Query for <code>resolution-date</code>.
     * 
     * @param from resolution date from.
     * @param to resolution date to.
     */
    public void addResolutionDateQuery(String from, String to) {
        this.resolutionDateFrom = from;
        this.resolutionDateTo = to;
    }

    /**
     * Query for <code>resolved-by</code>.
     * 
     * @param resolvedBy displayname of the user who resolved.
     */
    public void addResolvedByQuery(String resolvedBy) {
        this.resolvedBy = resolvedBy;
    }

    /**
     * Query for <code>isn</code>.
     * 
     * @param isn integrate sequence number.
     */
    public void addIntegrateSequenceQuery(String isn) {
        this.sequenceNumber = isn;
    }

    /**
     * Query for <code>resolving-isn</code>.
     * 
     * @param isn resolving sequence number.
     */
    public void addResolvingSequenceQuery(String isn) {
        this.resolvingSequenceNumber = isn;
    }

    /**
     * Query for <code>integrated-activity</code>.
     * 
     * @param integratedActivity
     */
    public void addIntegratedActivityQuery(String integratedActivity) {
        this.integratedActivity = integratedActivity;
    }

    /**
     * Query for <code>resolving-activity</code>.
     * 
     * @param resolvingActivity
     */
    public void addResolvingActivityQuery(String resolvingActivity) {
        this.resolvingActivity = resolvingActivity;
    }

    /**
     * Query for <code>collision-type</code>.
     * 
     * @param type collision type.
     */
    public void addCollisionTypeQuery(CollisionType type) {
        this.collisionType = type;
    }

    /**
     * @see com.sap.dtr.client.lib.protocol.requests.xcm.IBaseReport#countResources()
     */
    public int countResources() {
        MultiStatusEntity multi;

        // The response entity is read again on every call. Any response that is not a multistatus
        // counts as zero resources.
        multi = MultiStatusEntity.valueOf(getResponse().getEntity());
        return (multi != null) ? multi.countResources() : 0;
    }

    /**
     * @see com.sap.dtr.client.lib.protocol.requests.xcm.IBaseReport#getResource(int)
     */
    public ResourceElement getResource(int i) {
        MultiStatusEntity multi;

        multi = MultiStatusEntity.valueOf(getResponse().getEntity());
        // This gives null instead of an element when the response is not a multistatus.
        return (multi != null) ? multi.getResource(i) : null;
    }

    /**
     * @see com.sap.dtr.client.lib.protocol.requests.xcm.IBaseReport#getResources()
     */
    public Iterator getResources() {
        MultiStatusEntity multi;

        multi = MultiStatusEntity.valueOf(getResponse().getEntity());
        return (multi != null) ? multi.getResources() : null;
    }


    /**
     * @see com.sap.dtr.client.lib.protocol.requests.XMLRequest#prepareRequestEntity()
     */
    public IRequestEntity prepareRequestEntity() {
        StringEntity entity = null;
        entity = new StringEntity("text/xml", "UTF-8");
        final String prefix = "XCM:";
        entity.append("<?xml version=\"1.0\" encoding=\"").append("utf-8").append("\"?>");
        entity.append("<").append(prefix).append("collision-query");
        // The default namespace is DAV:, so unprefixed elements such as prop, href and owner are
        // DAV elements.
        entity.append(" xmlns=\"").append("DAV:").append("\"");
        // Prefixes come from a HashMap, so their declaration order on the root element can change
        // between runs.
        if (namespaces != null && namespaces.size() > 0) {
            Iterator iter;
            iter = namespaces.keySet().iterator();
            while (iter.hasNext()) {
                String key;
                key = (String) iter.next();
                entity.append(" xmlns:");
                entity.append(key).append("=\"");
                entity.append((String) namespaces.get(key));
                entity.append("\"");
            }
        }
        entity.append(">");
        // The select clause is written only when plain properties or expanded properties exist.
        if (properties != null || top.firstChild != null) {
            entity.append("<").append(prefix).append("select>");
            if (properties != null) {
                entity.append("<prop>");
                for (int i = 0; i < properties.size(); i++) {
                    // Property names are written as given, so their prefixes must already be
                    // declared through addNamespace.
                    entity.append("<").append((String) properties.get(i)).append("/>");
                }
                entity.append("</prop>");
            }
            if (top.firstChild != null) {
                for (ExpandPropertyDef c = top.firstChild; c != null; c = c.next)
                    appendChildren(entity, c);
            }
            entity.append("</").append(prefix).append("select>");
        }
        // The where clause is always written, even when no filter is set.
        entity.append("<").append(prefix).append("where>");
        if (workspaceSet != null) {
            entity.append("<").append(prefix).append("workspace-set>");
            for (int i = 0; i < workspaceSet.size(); i++) {
                entity.append("<href>");
                // Workspace paths are XML-encoded.
                entity.append(Encoder.encodeXml((String) workspaceSet.get(i)));
                entity.append("</href>");
            }
            entity.append("</").append(prefix).append("workspace-set>");
        }
        if (activeVersionOwner != null) {
            entity.append("<").append(prefix).append("active-version-owner>");
            entity.append(Encoder.encodeXml(activeVersionOwner));
            entity.append("</").append(prefix).append("active-version-owner>");
        }
        if (integrateVersionOwner != null) {
            entity.append("<").append(prefix).append("integrate-version-owner>");
            entity.append(Encoder.encodeXml(integrateVersionOwner));
            entity.append("</").append(prefix).append("integrate-version-owner>");
        }
        if (owner != null) {
            // This element has no prefix, so it falls in the DAV: namespace, unlike the other
            // filters.
            entity.append("<owner>");
            entity.append(Encoder.encodeXml(owner));
            entity.append("</owner>");
        }
        if (collisionState != CollisionState.ALL) {
            entity.append("<").append(prefix).append("collision-state>");
            entity.append(collisionState.toString());
            entity.append("</").append(prefix).append("collision-state>");
        }
        // A date range is written only when both bounds are set; a single bound is dropped. Dates
        // are inserted as given.
        if (creationDateFrom != null && creationDateTo != null) {
            entity.append("<").append(prefix).append("creation-date><").append(prefix)
                    .append("from>");
            entity.append(creationDateFrom);
            entity.append("</").append(prefix).append("from>");
            entity.append("<").append(prefix).append("to>").append(creationDateTo).append("</")
                    .append(prefix).append("to></").append(prefix).append("creation-date>");
        }
        if (createdBy != null) {
            entity.append("<").append(prefix).append("creator-displayname>");
            entity.append(Encoder.encodeXml(createdBy));
            entity.append("</").append(prefix).append("creator-displayname>");
        }
        if (resolutionDateFrom != null && resolutionDateTo != null) {
            entity.append("<").append(prefix).append("resolution-date><").append(prefix)
                    .append("from>");
            entity.append(resolutionDateFrom);
            entity.append("</").append(prefix).append("from>");
            entity.append("<").append(prefix).append("to>").append(resolutionDateTo).append("</")
                    .append(prefix).append("to></").append(prefix).append("resolution-date>");
        }
        // Sequence numbers are inserted as given, so they must already be valid XML text.
        if (sequenceNumber != null) {
            entity.append("<").append(prefix).append("isn>").append(sequenceNumber).append("</")
                    .append(prefix).append("isn>");
        }
        if (collisionType != CollisionType.ALL) {
            entity.append("<").append(prefix).append("collision-type>");
            entity.append(collisionType.toString());
            entity.append("</").append(prefix).append("collision-type>");
        }
        if (resolvedBy != null) {
            entity.append("<").append(prefix).append("resolved-by>");
            entity.append(Encoder.encodeXml(resolvedBy));
            entity.append("</").append(prefix).append("resolved-by>");
        }
        if (resolvingSequenceNumber != null) {
            entity.append("<").append(prefix).append("resolving-isn>").append(
                    resolvingSequenceNumber).append("</").append(prefix).append("resolving-isn>");
        }
        if (integratedActivity != null) {
            entity.append("<").append(prefix).append("integrated-activity><href>").append(
                    Encoder.encodeXml(integratedActivity)).append("</href></").append(prefix)
                    .append("integrated-activity>");
        }
        if (resolvingActivity != null) {
            entity.append("<").append(prefix).append("resolving-activity><href>").append(
                    Encoder.encodeXml(resolvingActivity)).append("</href></").append(prefix)
                    .append("resolving-activity>");
        }
        entity.append("</").append(prefix).append("where>");
        entity.append("</").append(prefix).append("collision-query>");
        // Each call builds a fresh body and stores it as the request entity.
        setRequestEntity(entity);
        return entity;
    }

    /** Method for appending expand tree to <code>select</code>. */
    private void appendChildren(StringEntity entity, ExpandPropertyDef current) {
        // The tree is written depth-first. A node with children becomes an open and close pair; a
        // leaf closes itself. For example, a with child b gives <property name="a"><property
        // name="b"/></property>.
        entity.append("<property name=\"").append(current.name).append("\"");
        if (current.namespaceURI != null)
            entity.append(" namespace=\"").append(current.namespaceURI).append("\"");
        if (current.firstChild != null) {
            ExpandPropertyDef c;

            entity.append(">");
            c = current.firstChild;
            while (c != null) {
                appendChildren(entity, c);
                c = c.next;
            }
            entity.append("</property>");
        } else {
            entity.append("/>");
        }
    }
}
