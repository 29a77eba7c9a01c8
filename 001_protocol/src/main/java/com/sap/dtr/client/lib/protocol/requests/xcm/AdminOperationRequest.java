/*
 * Builds the body of an ADMINOPERATION request asking the server for one administrative action:
 * garbage collection of selected resource types, deletion of a workspace, or setting a workspace
 * to open or closed. The constructor selects garbage collection. setWorkspaceToDelete,
 * closeWorkspace and reOpenWorkspace each switch operationType, so the last of these calls decides
 * which part prepareRequestEntity writes. The preview and comment options are appended after that
 * part. The multistatus accessors then read the server's answer from the response.
 */
package com.sap.dtr.client.lib.protocol.requests.xcm;

import com.sap.dtr.client.lib.protocol.IRequestEntity;
import com.sap.dtr.client.lib.protocol.XCM;
import com.sap.dtr.client.lib.protocol.entities.MultiStatusEntity;
import com.sap.dtr.client.lib.protocol.entities.ResourceElement;
import com.sap.dtr.client.lib.protocol.entities.StringEntity;
import com.sap.dtr.client.lib.protocol.requests.XMLRequest;
import com.sap.dtr.client.lib.protocol.util.Encoder;

import java.util.HashSet;
import java.util.Iterator;

public class AdminOperationRequest extends XMLRequest {
	/**
	 * A fixed set of constants with a private constructor; toString yields the name written into
	 * each XCM:resource-type element. equals is not overridden, so identity decides set
	 * membership, and adding the same constant twice keeps one entry.
	 */
	public static final class ResourceType {
		public static final ResourceType ACTIVITIES = new ResourceType("ACTIVITY");
		public static final ResourceType PROPAGATION_LISTS = new ResourceType(
				"PROPAGATION_LIST");
		public static final ResourceType VERSIONED_RESOURCES = new ResourceType(
				"VERSIONED_OBJECT");

		private final String name;

		private ResourceType(final String name) {
			this.name = name;
		}

		public String toString() {
			return name;
		}
	}

	public static final String ENCODING = "utf-8";

	private String workspaceRemotePath;

	/**
	 * HashSet iteration order is not fixed, so the resource-type elements may appear in any order.
	 */
	private HashSet resourceTypes = new HashSet();

	private String comments;
	private boolean isPreview = false;
	private boolean forceReopenWorkspace = false;

	/**
	 * Only one operation is sent per request, because prepareRequestEntity compares operationType
	 * with ==. These values act as alternatives, not as combinable bits.
	 */
	private static final int OPERATION_TYPE_GC = 1;
	private static final int OPERATION_TYPE_WS_DELETE = 2;
	private static final int OPERATION_TYPE_WS_STATE_UPDATE = 4;
	private static final String WORKSPACE_STATE_OPEN = "open";
	private static final String WORKSPACE_STATE_CLOSED = "closed";

	private String workspaceState;

	private int operationType = 0;

	public AdminOperationRequest() {
		this("");
	}

	public AdminOperationRequest(final String schema) {
		super("ADMINOPERATION", schema);
		isPreview = false;
		setDefaultParser(this);
		operationType = OPERATION_TYPE_GC;
	}

	@Override
	public IRequestEntity prepareRequestEntity() {
		StringEntity body = new StringEntity("text/xml", "UTF-8");
		body.append("<?xml version=\"1.0\" encoding=\"").append(ENCODING)
				.append("\"?>");
		body.append("<").append("XCM:").append("admin");
			// Binds DAV: to the D prefix and adds the XCM binding from XCM.PREFIXED_XMLNS,
			// matching the D:href and XCM: elements written below.
			body.append(" xmlns:D=\"DAV:\"").append(XCM.PREFIXED_XMLNS).append(">");
	
		if (operationType == OPERATION_TYPE_WS_DELETE) {
			addDeleteWorkspaceTags(body);
		} else if (operationType == OPERATION_TYPE_GC) {
			addGarbageCollectionTags(body);
		} else if (operationType == OPERATION_TYPE_WS_STATE_UPDATE) {
			addWorkspaceStateUpdateTags(body); 
		}

		// Preview does not depend on the operation kind and is written after the operation part.
		if (isPreview) {
			body.append("<").append("XCM:").append("preview/>");
		}

		if (comments != null) {
			body.append("<").append("XCM:").append("shorttext>").append(
					Encoder.encodeXml(comments)).append("</").append(
					"XCM:").append("shorttext>");
		}

		body.append("</").append("XCM:").append("admin>");
		
		setRequestEntity(body);
		return body;
	}

	private void addWorkspaceStateUpdateTags(final StringEntity body) {
		body.append("<").append("XCM:").append("workspace-set-state>"); 
		body.append("<").append("D:").append("href>").append(Encoder.encodeXml(Encoder.encodeXml(workspaceRemotePath))).append("</").append("D:").append("href>");
		body.append("<").append("XCM:").append("state>").append(workspaceState).append("</").append("XCM:").append("state>");
		// The force flag comes from reOpenWorkspace and adds an empty XCM:force element.
		if (forceReopenWorkspace){
			body.append("<").append("XCM:").append("force/>"); 
		}

		body.append("</").append("XCM:").append("workspace-set-state>");
	
	}

	/**
	 * With no resource type added, an empty XCM:gc element is sent.
	 */
	private void addGarbageCollectionTags(final StringEntity body) {
		body.append("<").append("XCM:").append("gc>"); // gc part
		Iterator it = resourceTypes.iterator();
		while (it.hasNext()) {
			body.append("<").append("XCM:").append("resource-type>").append(
					Encoder.encodeXml(it.next().toString())).append("</")
					.append("XCM:").append("resource-type>");
		}
		body.append("</").append("XCM:").append("gc>"); // gc part
	}

	private void addDeleteWorkspaceTags(final StringEntity body) {
		body.append("<").append("XCM:").append("delete>"); // delete part
		body.append("<").append("D:").append("href>").append(Encoder.encodeXml( 
				Encoder.encodeXml(workspaceRemotePath))).append("</").append("D:").append("href>");
		body.append("</").append("XCM:").append("delete>");
	}

	/**
	 * Replaces any earlier selection with this one type, whereas addResourceType adds to the
	 * existing set.
	 */
	public void setResourceType(final ResourceType resourceType) {
		resourceTypes.clear();
		addResourceType(resourceType);
	}

	public void addResourceType(final ResourceType resourceType) {
		resourceTypes.add(resourceType);
	}

	/**
	 * Defines whether the admin op or only a preview
	 * 
	 * @param previewOnly
	 */
	public void setPreviewOnly(final boolean previewOnly) {
		isPreview = previewOnly;
	}

	public void setComments(final String optionalComments) {
		comments = optionalComments;
	}

	public void setWorkspaceToDelete(final String workspaceRemotePath) {
		this.workspaceRemotePath = workspaceRemotePath;
		operationType = OPERATION_TYPE_WS_DELETE;
	}

	/**
	 * Close and reopen share the state-update operation. They differ only in the state string and,
	 * for reopen, the force flag.
	 */
	public void closeWorkspace(String workspaceRemotePath) {
		this.workspaceRemotePath = workspaceRemotePath;
		this.workspaceState = WORKSPACE_STATE_CLOSED;
		this.operationType = OPERATION_TYPE_WS_STATE_UPDATE;
	}

	public void reOpenWorkspace(String workspaceRemotePath, boolean force) {
		this.workspaceRemotePath = workspaceRemotePath;
		this.forceReopenWorkspace = force;
		this.workspaceState = WORKSPACE_STATE_OPEN;
		this.operationType = OPERATION_TYPE_WS_STATE_UPDATE;
	}

	/**
	 * Returns 0 when MultiStatusEntity.valueOf yields no multistatus for the response entity;
	 * getResource and getResources return null in that case.
	 */
	public int countResources() {
		MultiStatusEntity multiStat = MultiStatusEntity.valueOf(getResponse()
				.getEntity());
		if (multiStat != null) {
			return multiStat.countResources();
		} else {
			return 0;
		}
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
}
