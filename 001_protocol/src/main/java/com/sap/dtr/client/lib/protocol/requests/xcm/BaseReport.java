/*
 * Holds the query state shared by the XCM report requests: selected properties, a tree of
 * properties to expand, namespace prefixes, property-equality queries, creation and modification
 * date ranges, workspaces, a user and a name prefix. The add methods only fill these fields; a
 * subclass's prepareRequestEntity serializes them, using appendChildren for the expand tree. After
 * the request has run, the accessors read resources from the multistatus response.
 */
package com.sap.dtr.client.lib.protocol.requests.xcm;

import com.sap.dtr.client.lib.protocol.IRequestEntity;
import com.sap.dtr.client.lib.protocol.entities.MultiStatusEntity;
import com.sap.dtr.client.lib.protocol.entities.ResourceElement;
import com.sap.dtr.client.lib.protocol.entities.StringEntity;
import com.sap.dtr.client.lib.protocol.requests.MultiStatusRequest;
import com.sap.dtr.client.lib.protocol.requests.dasl.Query;
import com.sap.dtr.client.lib.protocol.requests.dav.ExpandPropertyDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BaseReport extends MultiStatusRequest implements IBaseReport {
	/**
	 * Root of the expand tree; its children become the top-level property elements. Only the
	 * two-argument constructor creates it, so with the three-argument constructor it stays null.
	 */
	protected ExpandPropertyDef top;
	protected List properties;
	/**
	 * Maps a prefix without its colon to a namespace URI; registering the same prefix again
	 * replaces the URI.
	 */
	protected Map namespaces;
	protected List propertyQueries;
	protected String creationDateFrom;
	protected String creationDateTo;
	protected String modificationDateFrom;
	protected String modificationDateTo;
	protected List workspaceSet;
	protected String user;
	protected String namePrefix;

	public BaseReport(final String verb, final String uri,
			final IRequestEntity entity) {
		super(verb, uri, entity);
	}

	public BaseReport(final String verb, final String uri) {
		super(verb, uri);
		top = new ExpandPropertyDef("");
	}

	public void addSelectProperty(final String propertyName) {
		if (properties == null) {
			properties = new ArrayList();
		}
		properties.add(propertyName);
	}

	/**
	 * The part before the first colon is registered as the prefix, so "XCM:foo" registers "XCM". A
	 * name with no colon, or one starting with a colon, registers nothing but is still added.
	 */
	public void addSelectProperty(final String propertyName,
			final String namespaceURIref) {
		final int idx = propertyName.indexOf(':');
		if (idx > 0) {
			addNamespace(propertyName.substring(0, idx), namespaceURIref);
		}
		addSelectProperty(propertyName);
	}

	/**
	 * Unlike the two-argument overload, this adds names without registering namespaces; duplicates
	 * are kept.
	 */
	public void addSelectProperty(final String[] propertyNames) {
		if (properties == null) {
			properties = new ArrayList();
		}
		for (int i = 0; i < propertyNames.length; i++) {
			properties.add(propertyNames[i]);
		}
	}

	/**
	 * Returns the new node so callers can pass it as the parent for deeper levels.
	 */
	public ExpandPropertyDef addPropertyExpand(final String propertyName,
			final ExpandPropertyDef parent) {
		final ExpandPropertyDef child = new ExpandPropertyDef(propertyName);
		addPropertyExpand(child, parent);
		return child;
	}

	public ExpandPropertyDef addPropertyExpand(final String propertyName,
			final String namespaceURIref, final ExpandPropertyDef parent) {
		ExpandPropertyDef child = null;

		child = new ExpandPropertyDef(propertyName, namespaceURIref);

		addPropertyExpand(child, parent);
		return child;
	}

	public void addPropertyExpand(final ExpandPropertyDef child,
			final ExpandPropertyDef parent) {
		// A null parent attaches the node to top, making it a top-level expand entry.
		if (parent != null) {
			parent.addChild(child);
		} else {
			top.addChild(child);
		}
	}

	public void addNamespace(final String prefix, final String namespaceURIref) {
		if (namespaces == null) {
			namespaces = new HashMap();
		}
		// One trailing colon is stripped, so "XCM:" and "XCM" map to the same key.
		if (prefix.endsWith(":")) {
			namespaces
					.put(prefix.substring(0, prefix.length() - 1), namespaceURIref);
		} else {
			namespaces.put(prefix, namespaceURIref);
		}
	}

	public void addPropertyEqualsQuery(final String propertyName,
			final String testValue) {
		if (propertyQueries == null) {
			propertyQueries = new ArrayList();
		}
		// Each query is built by Query.equal and serialized later through its toString.
		propertyQueries.add(Query.equal(propertyName, testValue));
	}

	public void addPropertyEqualsQuery(final String propertyName,
			final String testValue, final String namespaceURIref) {
		final int idx = propertyName.indexOf(':');
		if (idx > 0) {
			addNamespace(propertyName.substring(0, idx), namespaceURIref);
		}
		addPropertyEqualsQuery(propertyName, testValue);
	}

	public void addCreationDateQuery(final String from, final String to) {
		creationDateFrom = from;
		creationDateTo = to;
	}

	public void addModificationDateQuery(final String from, final String to) {
		modificationDateFrom = from;
		modificationDateTo = to;
	}

	public ResourceElement getResource(final int i) {
		MultiStatusEntity multiStat = MultiStatusEntity.valueOf(getResponse()
				.getEntity());
		if (multiStat != null) {
			return multiStat.getResource(i);
		} else {
			return null;
		}
	}

	public Iterator getResources() {
		MultiStatusEntity multiStat = MultiStatusEntity.valueOf(getResponse()
				.getEntity());
		if (multiStat != null) {
			return multiStat.getResources();
		} else {
			return null;
		}
	}

	/**
	 * Paths accumulate in insertion order; ActivityReport writes one path as a workspace element
	 * and several as a workspace-set.
	 */
	public void addWorkspaceQuery(final String path) {
		if (workspaceSet == null) {
			workspaceSet = new ArrayList();
		}
		workspaceSet.add(path);
	}

	public void addUserQuery(final String user) {
		this.user = user;
	}

	public void addNameQuery(final String prefix) {
		namePrefix = prefix;
	}

	public int countResources() {
		MultiStatusEntity multiStat = MultiStatusEntity.valueOf(getResponse()
				.getEntity());
		if (multiStat != null) {
			return multiStat.countResources();
		} else {
			return 0;
		}
	}

	protected void appendChildren(final StringEntity body,
			final ExpandPropertyDef expandPropDef) {
		// Writes a property element, with a namespace attribute when one is set. A node with
		// children gets them nested recursively, and a leaf is self-closed. For a node a with
		// child b: <property name="a"><property name="b"/></property>.
		body.append("<property name=\"").append(expandPropDef.name).append(
				"\"");
		if (expandPropDef.namespaceURI != null) {
			body.append(" namespace=\"").append(expandPropDef.namespaceURI)
					.append("\"");
		}
		ExpandPropertyDef child = expandPropDef.firstChild;
		if (child != null) {
			body.append(">");
			while (child != null) {
				// recursively append the child and its children
				appendChildren(body, child);
				child = child.next;
			}
			body.append("</property>");
		} else {
			body.append("/>");
		}
	}
}
