/*
 * Builds the XML body of an activity query REPORT. The public apply and add methods only record
 * filter choices in fields. prepareRequestEntity later turns those fields into one
 * XCM:activity-query document, together with the select, namespace, workspace, user, date and
 * name-prefix state kept by BaseReport. Filters are written inside XCM:where in a fixed order,
 * whatever order the setters were called in. Results are read afterwards through the multistatus
 * accessors inherited from BaseReport.
 */
package com.sap.dtr.client.lib.protocol.requests.xcm;

import com.sap.dtr.client.lib.protocol.IRequestEntity;
import com.sap.dtr.client.lib.protocol.XCM;
import com.sap.dtr.client.lib.protocol.entities.StringEntity;
import com.sap.dtr.client.lib.protocol.requests.dasl.Query;
import com.sap.dtr.client.lib.protocol.requests.dav.ExpandPropertyDef;
import com.sap.dtr.client.lib.protocol.util.Encoder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ActivityReport extends BaseReport {
	private String displayName;
	/**
	 * -1 marks an unset integration sequence number. prepareRequestEntity writes these values only
	 * when they are greater than zero, so 0 and negative values are dropped as well.
	 */
	private int sequenceNumber = -1;
	private int sequenceNumberFrom = -1;
	private int sequenceNumberTo = -1;
	private boolean closedOnly;
	private boolean openedOnly;
	private boolean emptyOnly;
	private boolean nonEmptyOnly;
	private boolean createdInWorkspaceOnly;
	private boolean containsFiles;
	private boolean includePropagations;
	private boolean propagationsOnly;
	private boolean filterOnMaxToIsnPropList = false;
	private boolean noPropgationRequestID = false;

	private String integrationDateFrom;
	private String integrationDateTo;

	/**
	 * Member and non-member group specs are handed together to
	 * VersionSetGroupSpec.prepareRequestEntities when the where clause is built. Both lists start
	 * empty rather than null.
	 */
	private List notMemberGroupSpecs = new ArrayList();
	private List memberGroupSpecs = new ArrayList();
	/**
	 * Created lazily by addActivityQuery; while it is null, no XCM:activity-set element is
	 * written.
	 */
	private List activitySet;

	public ActivityReport(final String scheme) {
		super("REPORT", scheme);
		// Registered as prefix "XCM", because addNamespace strips the trailing colon, so the root
		// element declares xmlns:XCM. The XCM:-prefixed elements written in prepareRequestEntity
		// depend on that declaration.
		addNamespace("XCM:", XCM.NAMESPACE);
	}

	/**
	 * Open-only and closed-only exclude each other: each setter clears the other flag, so the last
	 * call wins.
	 */
	public void applyToClosedActivitiesOnly() {
		closedOnly = true;
		openedOnly = false;
	}

	public void applyToOpenActivitiesOnly() {
		closedOnly = false;
		openedOnly = true;
	}

	/**
	 * As with open and closed, the empty and non-empty flags clear each other, so only the last
	 * choice is sent.
	 */
	public void applyToEmptyActivitiesOnly() {
		emptyOnly = true;
		nonEmptyOnly = false;
	}

	public void applyToNonEmptyActivitiesOnly() {
		emptyOnly = false;
		nonEmptyOnly = true;
	}

	public void applyToActivitiesContainingFiles() {
		containsFiles = true;

	}

	public void applyToCreatedInWorkspaceOnly() {
		createdInWorkspaceOnly = true;
	}

	/**
	 * propagationsOnly and includePropagations also exclude each other. The last call decides
	 * whether XCM:propagation-lists-only or XCM:include-propagation-lists is written.
	 */
	public void applyToPropagationsOnly() {
		propagationsOnly = true;
		includePropagations = false;

	}

	public void applyToPropagations() {
		includePropagations = true;
		propagationsOnly = false;
	}

	public void applyToActivitiesWithoutPropagationRequestId() {
		noPropgationRequestID = true;
	}

	/**
	 * Either bound may be null. A null bound is left out of XCM:integration-date, and with both
	 * bounds null the element is omitted.
	 */
	public void addIntegrationDateQuery(String from, String to) {
		integrationDateFrom = from;
		integrationDateTo = to;
	}

	/**
	 * A single number and a range exclude each other: this overload resets the range to -1, and
	 * the two-argument overload resets the single number. For example,
	 * addIntegrationSequenceQuery(5) produces <XCM:isn>5</XCM:isn> and no isn-range.
	 */
	public void addIntegrationSequenceQuery(int seqNo) {
		sequenceNumber = seqNo;
		sequenceNumberFrom = -1;
		sequenceNumberTo = -1;

	}

	public void applyToPropagationListWithMaxToISNOnly() {
		filterOnMaxToIsnPropList = true;
	}

	/**
	 * Each bound is written only if it is greater than zero. (0, 10) yields an isn-range holding
	 * just <XCM:to>10</XCM:to>, and (0, 0) writes no range at all.
	 */
	public void addIntegrationSequenceQuery(int from, int to) {
		sequenceNumberFrom = from;
		sequenceNumberTo = to;
		sequenceNumber = -1;
	}

	/**
	 * Duplicates are kept; each entry becomes one href inside XCM:activity-set, in insertion
	 * order.
	 */
	public void addActivityQuery(String activity) {
		if (activitySet == null) {
			activitySet = new ArrayList();

		}
		activitySet.add(activity);

	}
	
	/**
	 * Delegates per element, so the list is still created lazily; a null array throws
	 * NullPointerException.
	 */
	public void addActivityQuery(String[] activities) {
		for (int i=0;i < activities.length;i++){
		addActivityQuery(activities[i]);
		}
	
	}

	public IRequestEntity prepareRequestEntity() {
		StringEntity body = null;
		String encoding = "utf-8";

		body = new StringEntity("text/xml", "UTF-8");
		body.append("<?xml version=\"1.0\" encoding=\"").append(encoding)
				.append("\"?>");
		body.append("<").append("XCM:").append("activity-query");
		body.append(" xmlns=\"DAV:\"");
		// Declares DAV: as the default namespace plus one xmlns attribute per registered prefix.
		// HashMap iteration means the attribute order can vary, which XML ignores.
		if (namespaces != null && namespaces.size() > 0) {
			Iterator keys = namespaces.keySet().iterator();
			while (keys.hasNext()) {
				final String key = (String) keys.next();
				body.append(" xmlns:").append(key).append("=\"");
				body.append(namespaces.get(key)).append("\"");
			}
		}
		body.append(">");

		// the select statement
		if (properties != null || top.firstChild != null) {
			addOpeningTag(body, "select", true);
			if (properties != null) {
				addOpeningTag(body, "prop", false);
				for (int i = 0; i < properties.size(); i++) {
					// Property names are written verbatim as empty elements, so a prefixed name
					// such as "XCM:foo" relies on its prefix being declared in the root element
					// above.
					body.append("<").append(properties.get(i)).append("/>");
				}
				addClosingTag(body, "prop", false);
			}
			// and now the extended props
			if (top.firstChild != null) {
				ExpandPropertyDef expandPropDef = top.firstChild;
				// Walks the sibling list of top's children; appendChildren recurses into each
				// child's own subtree.
				while (expandPropDef != null) {
					appendChildren(body, expandPropDef);
					expandPropDef = expandPropDef.next;
				}
			}
			addClosingTag(body, "select", true);
		}

		// the where statement
		body.append("<").append("XCM:").append("where>");
		if (propertyQueries != null) {
			for (int i = 0; i < propertyQueries.size(); i++) {
				body.append(((Query) propertyQueries.get(i)).toString());
			}
		}

		// the workspace filter is OPTIONAL
		if (workspaceSet != null) {
			// One workspace is sent as a plain DAV workspace element, several as
			// XCM:workspace-set. addWorkspaceQuery adds a path as it creates the list, so a list
			// from there has at least one entry for get(0).
			if (workspaceSet.size() > 1) {
				body.append("<").append("XCM:").append("workspace-set>");
				for (int i = 0; i < workspaceSet.size(); i++) {
					body.append("<href>").append(
							Encoder.encodeXml((String) workspaceSet.get(i)));
					body.append("</href>");
				}
				body.append("</").append("XCM:").append("workspace-set>");
			} else {
				body.append("<workspace><href>").append(
						Encoder.encodeXml((String) workspaceSet.get(0)));
				body.append("</href></workspace>");
			}

		}

		// group filter
		VersionSetGroupSpec.prepareRequestEntities(body, memberGroupSpecs,
				notMemberGroupSpecs);

		// the user for the filter
		if (user != null) {
			body.append("<").append("XCM:").append("user>");
			body.append(Encoder.encodeXml(user));
			body.append("</").append("XCM:").append("user>");
		}

		// the description filter
		if (displayName != null) {
			body.append("<displayname>").append(Encoder.encodeXml(displayName))
					.append("</displayname>");
		}

		// opened activities only
		if (openedOnly) {
			body.append("<").append("XCM:").append(
					"opened-activities-only/>");
		}

		// closed activities only
		if (closedOnly) {
			body.append("<").append("XCM:").append("closed-activities-only/>");
		}

		// activities created in the workspace only
		if (createdInWorkspaceOnly) {
			body.append("<").append("XCM:").append("created-in-workspace-only/>");
		}
		// Propagation List only
		if (propagationsOnly) {
			body.append("<").append("XCM:").append("propagation-lists-only/>");
		}
		// only activities without propagation request id
		if (noPropgationRequestID) {

			// Sends the empty XCM:propagation-request-id element when only activities without a
			// propagation request id are wanted.
			body.append("<").append("XCM:").append("propagation-request-id/>");
		}

		// Propagation List Inclusion
		if (includePropagations) {
			body.append("<").append("XCM:").append(
					"include-propagation-lists/>");
		}
		// Filter on max TO-ISN
		if (filterOnMaxToIsnPropList) {
			body.append("<").append("XCM:").append(
					"propagation-list-with-maximum-to-isn/>");
		}

		// Creation Date filter
		if (creationDateFrom != null || creationDateTo != null) {
			// A bound left null is omitted, so an open-ended range carries only from or only to;
			// the same pattern repeats for lastmodified and integration-date.
			body.append("<").append("XCM:").append("creation-date>");
			if (creationDateFrom != null) {
				body.append("<").append("XCM:").append("from>");
				body.append(creationDateFrom).append("</").append("XCM:").append("from>");
			}
			if (creationDateTo != null) {
				body.append("<").append("XCM:").append("to>");
				body.append(creationDateTo).append("</").append("XCM:").append("to>");
			}
			body.append("</").append("XCM:").append("creation-date>");
		}

		// last modified filter
		if (modificationDateFrom != null || modificationDateTo != null) {
			body.append("<").append("XCM:").append("lastmodified>");
			if (modificationDateFrom != null) {
				body.append("<").append("XCM:").append("from>");
				body.append(modificationDateFrom).append("</").append("XCM:").append("from>");
			}
			if (modificationDateTo != null) {
				body.append("<").append("XCM:").append("to>");
				body.append(modificationDateTo).append("</").append("XCM:").append("to>");
			}
			body.append("</").append("XCM:").append("lastmodified>");
		}

		// integration date filter

		if (integrationDateFrom != null || integrationDateTo != null) {
			body.append("<").append("XCM:").append("integration-date>");
			if (integrationDateFrom != null) {
				body.append("<").append("XCM:").append("from>");
				body.append(integrationDateFrom).append("</").append("XCM:").append("from>");
			}
			if (integrationDateTo != null) {
				body.append("<").append("XCM:").append("to>");
				body.append(integrationDateTo).append("</").append("XCM:").append("to>");
			}
			body.append("</").append("XCM:").append("integration-date>");
		}

		// name prefix filter
		if (namePrefix != null) {
			body.append("<").append("XCM:").append("name-prefix>");
			body.append(Encoder.encodeXml(namePrefix)).append("</");
			body.append("XCM:").append("name-prefix>");
		}

		// integration sequence filter
		if (sequenceNumber > 0) {
			body.append("<").append("XCM:").append("isn>");
			body.append(sequenceNumber).append("</").append("XCM:").append("isn>");
		}
		if (sequenceNumberFrom > 0 || sequenceNumberTo > 0) {
			body.append("<").append("XCM:").append("isn-range>");
			if (sequenceNumberFrom > 0) {
				body.append("<").append("XCM:");
				body.append("from>").append(sequenceNumberFrom).append("</");
				body.append("XCM:").append("from>");
			}
			if (sequenceNumberTo > 0) {
				body.append("<").append("XCM:").append("to>");
				body.append(sequenceNumberTo).append("</").append("XCM:").append("to>");
			}
			body.append("</").append("XCM:").append("isn-range>");
		}

		// activity set
		if (activitySet != null) {
			body.append("<").append("XCM:").append("activity-set>");
			Iterator iter = activitySet.iterator();
			while (iter.hasNext()) {
				body.append("<href>").append(Encoder.encodeXml((String) iter.next()));
				body.append("</href>");
			}
			body.append("</").append("XCM:").append("activity-set>");
		}

		// empty / non-empty / file content filters
		if (emptyOnly) {
			body.append("<").append("XCM:").append("empty-activities-only/>");
		}
		// Both flags cannot be set at once, because the empty and non-empty setters clear each
		// other.
		if (nonEmptyOnly) {
			body.append("<").append("XCM:").append("non-empty-activities-only/>");
		}
		if (containsFiles) {
			body.append("<").append("XCM:").append("contains-files/>");
		}
		// Closes where and then the root. The body is both stored through setRequestEntity and
		// returned, so callers may use either.
		body.append("</").append("XCM:").append("where></").append("XCM:");
		body.append("activity-query>");
		setRequestEntity(body);
		return body;
	}

	/**
	 * Specs accumulate; nothing here removes them or removes duplicates.
	 */
	public void addNotMemberGroupSpec(VersionSetGroupSpec spec) {
		notMemberGroupSpecs.add(spec);
	}

	public void addMemberGroupSpec(VersionSetGroupSpec spec) {
		memberGroupSpecs.add(spec);
	}

}
