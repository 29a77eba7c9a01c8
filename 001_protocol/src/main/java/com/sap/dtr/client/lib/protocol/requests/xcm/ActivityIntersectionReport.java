package com.sap.dtr.client.lib.protocol.requests.xcm;

import com.sap.dtr.client.lib.protocol.IRequestEntity;
import com.sap.dtr.client.lib.protocol.XCM;
import com.sap.dtr.client.lib.protocol.entities.MultiStatusEntity;
import com.sap.dtr.client.lib.protocol.entities.ResourceElement;
import com.sap.dtr.client.lib.protocol.entities.StringEntity;
import com.sap.dtr.client.lib.protocol.requests.MultiStatusRequest;
import com.sap.dtr.client.lib.protocol.util.Encoder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Builds an XCM activity-intersection-report REPORT. The element named after the chosen method
 * wraps the source, the optional target, the activities, the level limit and the group specs.
 */
public class ActivityIntersectionReport extends MultiStatusRequest {
	private String method;
	private String sourceWorkspace;
	private String targetWorkspace;
	private ArrayList activitySet;
	/**
	 * -1 means no max-level element is sent.
	 */
	private int maxLevel = -1;
	private List notMemberGroupSpecs = new ArrayList();
	private List memberGroupSpecs = new ArrayList();

	/**
	 * Creates a Activity Intersection Report request instance for the specified
	 * workspace aka repo path.
	 */
	public ActivityIntersectionReport(String path) {
		super("REPORT", path);
	}

	/**
	 * Method intersection algorithm with integration. The parameter
	 * <code>sourceWorkspace</code> specifies the workspace from which the
	 * activity set is drawn, <code>targetWorkspace</code> the workspace into
	 * which it is integrated.
	 */
	public void applyToIntegration(String sourceWorkspace, String targetWorkspace) {
		// Calling one apply method after the other overwrites method and sourceWorkspace;
		// targetWorkspace keeps its last value.
		this.method = "integration";
		this.sourceWorkspace = sourceWorkspace;
		this.targetWorkspace = targetWorkspace;
	}

	/**
	 * Method intersection algorithm with propagation. The parameter
	 * <code>sourceWorkspace</code> specifies the workspace from which the
	 * activity set is drawn.
	 */
	public void applyToPropagation(String sourceWorkspace) {
		this.method = "propagation";
		this.sourceWorkspace = sourceWorkspace;
	}

	/**
	 * Adds an activity the versions of which are to be integrated/propagated.
	 */
	public void addActivity(String activity) {
		if (activitySet == null) {
			activitySet = new ArrayList();
		}
		activitySet.add(activity);
	}

	/**
	 * Upper limit on activity nesting level. Only values greater than 0 are
	 * sent with the request.
	 */
	public void setMaximumLevel(int level) {
		this.maxLevel = level;
	}

	// ------------------------------------------------------------------------
	// Response entity is an MultiStatus entity
	// ------------------------------------------------------------------------

	/**
	 * @return number of resource elements in the report
	 */
	public int countResources() {
		MultiStatusEntity entity = MultiStatusEntity.valueOf(getResponse().getEntity());
		// 0 when the response has no multi-status entity.
		return entity != null ? entity.countResources() : 0;
	}

	/**
	 * Returns the resource element at the given index of the resource report.
	 *
	 * @param i index
	 * @return the resource element for the specified index
	 */
	public ResourceElement getResource(int i) {
		MultiStatusEntity entity = MultiStatusEntity.valueOf(getResponse().getEntity());
		return entity != null ? entity.getResource(i) : null;
	}

	/**
	 * Returns an iterator over resources contained in the resource report.
	 *
	 * @return iterator or resources containing as element a
	 * {@link com.sap.dtr.client.lib.protocol.entities.ResourceElement}
	 *    instance.
	 */
	public Iterator getResources() {
		MultiStatusEntity entity = MultiStatusEntity.valueOf(getResponse().getEntity());
		// Returns null, not an empty iterator, when the response has no multi-status entity.
		return entity != null ? entity.getResources() : null;
	}

	public void addNotMemberGroupSpec(VersionSetGroupSpec groupSpec) {
		notMemberGroupSpecs.add(groupSpec);
	}

	public void addMemberGroupSpec(VersionSetGroupSpec groupSpec) {
		memberGroupSpecs.add(groupSpec);
	}

	// ------------------------------------------------------------------------
	// Request handler implementation
	// ------------------------------------------------------------------------

	/**
	 * Creates the XML request entity.
	 *
	 * @return request entity to be sent
	 */
	public IRequestEntity prepareRequestEntity() {
		StringEntity body = null;
		body = new StringEntity("text/xml", "UTF-8");
		body.append("<?xml version=\"1.0\" encoding=\"").append("utf-8").append("\"?>");
		body.append("<").append("XCM:").append("activity-intersection-report");
		body.append(" xmlns=\"DAV:\"").append(XCM.PREFIXED_XMLNS).append(">");
		// applyToIntegration or applyToPropagation must be called before this, because
		// method.equals below needs method to be set.
		body.append("<").append("XCM:").append(method).append(">");
		body.append("<").append("XCM:").append("source-workspace><href>");
		body.append(Encoder.encodeXml(sourceWorkspace)).append("</href></");
		body.append("XCM:").append("source-workspace>");
		// The target is written only for integration. A target left over from an earlier
		// applyToIntegration is not sent for propagation.
		if (method.equals("integration")) {
			body.append("<").append("XCM:").append("target-workspace><href>");
			body.append(Encoder.encodeXml(targetWorkspace)).append("</href></");
			body.append("XCM:").append("target-workspace>");
		}
		if (activitySet != null) {
			// Unlike the XCM:activity-set of ActiveVersionsReport, this element has no prefix and
			// is in the DAV: default namespace. The hrefs are written as given, without a
			// /nonvresbyid prefix.
			body.append("<activity-set>");
			Iterator iter = activitySet.iterator();
			while (iter.hasNext()) {
				body.append("<href>").append(Encoder.encodeXml((String) iter.next())).append("</href>");
			}
			body.append("</activity-set>");
		}
		// 0 and negative values, including the -1 default, are left out.
		if (maxLevel > 0) {
			body.append("<").append("XCM:").append("max-level>").append(maxLevel);
			body.append("</").append("XCM:").append("max-level>");
		}
		// Group specs go inside the method element, after max-level; member specs are passed
		// before non-member specs.
		VersionSetGroupSpec.prepareRequestEntities(body, memberGroupSpecs, notMemberGroupSpecs);
		body.append("</").append("XCM:").append(method).append(">");
		body.append("</").append("XCM:").append("activity-intersection-report>");

		setRequestEntity(body);
		return body;
	}
}
