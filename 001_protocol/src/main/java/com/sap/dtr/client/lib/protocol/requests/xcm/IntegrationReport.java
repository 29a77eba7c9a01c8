/*
 * Builds the XML body of a REPORT request for the integration records of one workspace, and reads
 * the multistatus response back as resources. Callers add select properties, expand trees,
 * namespace prefixes and property-equality conditions. They also choose one selector (activities,
 * a sequence-number list or a sequence-number range) and optional filters. prepareRequestEntity
 * turns this state into a select element and a where element. The three selectors share state,
 * because each add clears the other two, so the last kind added is the one sent.
 */
package com.sap.dtr.client.lib.protocol.requests.xcm;

import com.sap.dtr.client.lib.protocol.IRequestEntity;
import com.sap.dtr.client.lib.protocol.XCM;
import com.sap.dtr.client.lib.protocol.entities.MultiStatusEntity;
import com.sap.dtr.client.lib.protocol.entities.ResourceElement;
import com.sap.dtr.client.lib.protocol.entities.StringEntity;
import com.sap.dtr.client.lib.protocol.requests.MultiStatusRequest;
import com.sap.dtr.client.lib.protocol.requests.dasl.Query;
import com.sap.dtr.client.lib.protocol.requests.dav.ExpandPropertyDef;
import com.sap.dtr.client.lib.protocol.util.Encoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class IntegrationReport extends MultiStatusRequest {

	/**
	 * Root of the expand tree, with an empty name. Only its children are written, each as a
	 * property element.
	 */
	private ExpandPropertyDef top;
	private ArrayList properties;
	private HashMap namespaces;
	private String workspace;
	private ArrayList activitySet;
	private ArrayList sequenceNumbers;
	/**
	 * Both bounds stay -1 unless the range method sets them together. In that state, with no other
	 * selector, the body carries an empty isn-range.
	 */
	private int sequenceNumberFrom = -1;
	private int sequenceNumberTo = -1;
	private String m_ExclusionWorkspace = null;
	private String m_PathFilter = null;

	// activity report is complemented by an option, that activities only
	// should be returned
	private boolean m_ActivitiesOnly = false;
	// set if only host resources of propagation lists should be retrieved
	private boolean m_PropListsOnly = false;

	/**
	 * Equality conditions, written into the where element through their toString, right after the
	 * workspace.
	 */
	protected List propertyQueries;

	public IntegrationReport(String path, String workspace) {
		super("REPORT", path);
		this.workspace = workspace;
		top = new ExpandPropertyDef("");
		// The trailing colon is stripped, so this registers the prefix "XCM".
		addNamespace("XCM:", XCM.NAMESPACE);
	}

	// @param propertyName property to be retrieved

	public void addSelectProperty(String propertyName) {
		if (properties == null)
			properties = new ArrayList();
		properties.add(propertyName);
	}

	public void addPropertyEqualsQuery(String propertyName, String literal) {
		if (propertyQueries == null)
			propertyQueries = new ArrayList();

		propertyQueries.add(Query.equal(propertyName, literal));
	}

	public void addSelectProperty(String propertyName, String namespaceURI) {
		// Only text before the first colon counts as a prefix, and only when it is non-empty:
		// "a:b" registers "a", while "b" or ":b" registers nothing.
		int n = propertyName.indexOf(':');
		if (n > 0)
			addNamespace(propertyName.substring(0, n), namespaceURI);
		addSelectProperty(propertyName);
	}

	public void addPropertyEqualsQuery(String propertyName, String literal, String namespaceURI) {
		int n = propertyName.indexOf(':');
		if (n > 0)
			addNamespace(propertyName.substring(0, n), namespaceURI);
		addPropertyEqualsQuery(propertyName, literal);
	}

	// @param propertyNames property list to be retrieved

	public void addSelectProperty(String propertyNames[]) {
		if (properties == null)
			properties = new ArrayList();
		for (int i = 0; i < propertyNames.length; i++)
			properties.add(propertyNames[i]);
	}

	public ExpandPropertyDef addPropertyExpand(String propertyName, ExpandPropertyDef parent) {
		ExpandPropertyDef property = new ExpandPropertyDef(propertyName);
		addPropertyExpand(property, parent);
		return property;
	}

	public ExpandPropertyDef addPropertyExpand(String propertyName, String namespaceURI, ExpandPropertyDef parent) {
		ExpandPropertyDef property = new ExpandPropertyDef(propertyName, namespaceURI);
		addPropertyExpand(property, parent);
		return property;
	}

	/**
	 * A null parent attaches the property at the top level, under the root.
	 */
	public void addPropertyExpand(ExpandPropertyDef property, ExpandPropertyDef parent) {
		if (parent != null)
			parent.addChild(property);
		else
			top.addChild(property);
	}

	public void addNamespace(String prefix, String namespaceURI) {
		if (namespaces == null)
			namespaces = new HashMap();
		// Removing a trailing colon makes "XCM:" and "XCM" the same key. A later call for the same
		// prefix overwrites the URI.
		if (prefix.endsWith(":"))
			namespaces.put(prefix.substring(0, prefix.length() - 1), namespaceURI);
		else
			namespaces.put(prefix, namespaceURI);
	}

	public void addActivityQuery(String activity) {
		if (activitySet == null)
			activitySet = new ArrayList();
		activitySet.add(activity);
		// Switching to activity selection drops any sequence-number list and range.
		if (sequenceNumbers != null) {
			sequenceNumbers.clear();
			sequenceNumbers = null;
		}
		sequenceNumberFrom = -1;
		sequenceNumberTo = -1;
	}

	public void addActivityQuery(String activities[]) {
		for (int i = 0; i < activities.length; i++) {
			addActivityQuery(activities[i]);
		}
	}

	public void addSequenceNumberQuery(int sequenceNumber) {
		// Only positive numbers are accepted. With the array overload, a bad element throws after
		// the earlier elements were already added and activities cleared.
		if (sequenceNumber <= 0)
			throw new IllegalArgumentException("invalid sequence number: " + sequenceNumber);
		if (sequenceNumbers == null)
			sequenceNumbers = new ArrayList();
		sequenceNumbers.add(new Integer(sequenceNumber));
		if (activitySet != null) {
			activitySet.clear();
			activitySet = null;
		}
		sequenceNumberFrom = -1;
		sequenceNumberTo = -1;
	}

	public void addSequenceNumberQuery(int sequenceNumber[]) {
		for (int i = 0; i < sequenceNumber.length; i++) {
			addSequenceNumberQuery(sequenceNumber[i]);
		}

	}

	public void addSequenceNumberRangeQuery(int from, int to) {
		// Both bounds must be positive and from <= to: (3,3) is accepted and (5,2) throws. A valid
		// range replaces any number list or activity set.
		if (to < from || from <= 0 || to <= 0)
			throw new IllegalArgumentException("invalid sequence number range: (" + from + "-" + to + ")");
		sequenceNumberFrom = from;
		sequenceNumberTo = to;
		if (sequenceNumbers != null) {
			sequenceNumbers.clear();
			sequenceNumbers = null;
		}
		if (activitySet != null) {
			activitySet.clear();
			activitySet = null;
		}
	}

	public void setExclusionWorkspace(String workspace) {
		m_ExclusionWorkspace = workspace;
	}

	public void setPathFilter(String path) {
		m_PathFilter = path;
	}

	public void setPropagationListsOnly(boolean plonly) {
		m_PropListsOnly = plonly;
	}

	public void setActivitiesOnly(boolean actonly) {
		m_ActivitiesOnly = actonly;
	}

	public int countResources() {
		MultiStatusEntity entity = MultiStatusEntity.valueOf(getResponse().getEntity());
		return entity != null ? entity.countResources() : 0;
	}

	public ResourceElement getResource(int i) {
		MultiStatusEntity entity = MultiStatusEntity.valueOf(getResponse().getEntity());
		return entity != null ? entity.getResource(i) : null;
	}

	public Iterator getResources() {
		MultiStatusEntity entity = MultiStatusEntity.valueOf(getResponse().getEntity());
		return entity != null ? entity.getResources() : null;
	}

	public IRequestEntity prepareRequestEntity() {
		StringEntity body = null;
		body = new StringEntity("text/xml","UTF-8");
		body.append("<?xml version=\"1.0\" encoding=\"").append("utf-8").append("\"?>");
		body.append("<").append("XCM:").append("integration-report");
		body.append(" xmlns=\"").append("DAV:").append("\"");
		// Prefix declarations come out in HashMap iteration order.
		if (namespaces != null && namespaces.size() > 0) {
			Iterator keys = namespaces.keySet().iterator();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				body.append(" ").append("xmlns:").append(key)
					.append("=\"").append(namespaces.get(key)).append("\"");
			}
		}
		body.append(">");

		// The select element is written only if plain properties or expand children exist.
		if (properties != null || top.firstChild != null) {
			body.append("<").append("XCM:").append("select>");
			if (properties != null) {
				body.append("<prop>");
				for (int i = 0; i < properties.size(); i++) {
					body.append("<").append((String) properties.get(i)).append("/>");
				}
				body.append("</prop>");
			}
			if (top.firstChild != null) {
				// Top-level siblings are walked through their next links.
				for (ExpandPropertyDef child = top.firstChild; child != null; child = child.next) {
					appendChildren(body, child);
				}
			}
			body.append("</").append("XCM:").append("select>");
		}

		body.append("<").append("XCM:").append("where>");
		body.append("<workspace><href>")
			.append(Encoder.encodeXml(workspace))
			.append("</href></workspace>");

		if (propertyQueries != null) {
			for (int i = 0; i < propertyQueries.size(); i++) {
				body.append(((Query) propertyQueries.get(i)).toString());
			}
		}

		// The check order is activities, then number list, then range. The add methods leave at
		// most one of these set, so only one kind is written.
		if (activitySet != null) {
			body.append("<activity-set>");
			for (Iterator iter = activitySet.iterator(); iter.hasNext();) {
				body.append("<href>").append(Encoder.encodeXml((String) iter.next())).append("</href>");
			}
			body.append("</activity-set>");
		} else
			if (sequenceNumbers != null) {
				body.append("<").append("XCM:").append("isn-set>");
				for (Iterator iter = sequenceNumbers.iterator(); iter.hasNext();) {
					body.append("<").append("XCM:").append("isn>");
					body.append(iter.next());
					body.append("</").append("XCM:").append("isn>");
				}
				body.append("</").append("XCM:").append("isn-set>");
			} else
				if (sequenceNumberFrom > 0 && sequenceNumberTo > 0) {
					body.append("<").append("XCM:").append("isn-range>");
					body.append("<").append("XCM:").append("from>").append(sequenceNumberFrom);
					body.append("</").append("XCM:").append("from>");
					body.append("<").append("XCM:").append("to>").append(sequenceNumberTo);
					body.append("</").append("XCM:").append("to>");
					body.append("</").append("XCM:").append("isn-range>");
				} else {
					// all sequence numbers (maybe because of boundaries)
					if (sequenceNumberFrom < 0 && sequenceNumberTo < 0)
					{
						body.append("<").append("XCM:").append("isn-range>");
						body.append("</").append("XCM:").append("isn-range>");
					}
				}

		if (m_ExclusionWorkspace != null) {
			body
				.append("<")
				.append("XCM:")
				.append("not-integrated-in-ws>")
				.append(Encoder.encodeXml(m_ExclusionWorkspace))
				.append("</")
				.append("XCM:")
				.append("not-integrated-in-ws>");
		}

		if (m_PathFilter != null) {
			body
				.append("<")
				.append("XCM:")
				.append("folder-path>")
				.append(Encoder.encodeXml(m_PathFilter))
				.append("</")
				.append("XCM:")
				.append("folder-path>");
		}

		// Activities-only wins: when both flags are set, propagation-lists-only is left out.
		if (m_ActivitiesOnly)
			body.append("<").append("XCM:").append("activities-only/>");
		else
			if (m_PropListsOnly)
				body.append("<").append("XCM:").append("propagation-lists-only/>");

		body.append("</").append("XCM:").append("where>");
		body.append("</").append("XCM:").append("integration-report>");
		setRequestEntity(body);
		return body;
	}

	/**
	 * Writes one property element recursively, with its children nested inside and leaves
	 * self-closing. For example, a with child b gives <property name="a"><property
	 * name="b"/></property>.
	 */
	private void appendChildren(StringEntity body, ExpandPropertyDef property) {
		body.append("<property name=\"").append(property.name).append("\"");
		if (property.namespaceURI != null) {
			body.append(" namespace=\"").append(property.namespaceURI).append("\"");
		}
		ExpandPropertyDef child = property.firstChild;
		if (child != null) {
			body.append(">");
			while (child != null) {
				appendChildren(body, child);
				child = child.next;
			}
			body.append("</property>");
		} else {
			body.append("/>");
		}
	}

}
