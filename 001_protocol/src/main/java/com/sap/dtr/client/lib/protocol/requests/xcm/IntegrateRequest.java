/*
 * Builds the XML body of an "INTEGRATE" request that names a source resource and optional
 * integration options, and reads the multistatus response back as resources. Callers set options
 * and add group specs first; prepareRequestEntity then writes that state into the body. The
 * resource accessors parse the response entity again on each call, so they are only useful once a
 * response exists.
 */
package com.sap.dtr.client.lib.protocol.requests.xcm;

import com.sap.dtr.client.lib.protocol.IRequestEntity;
import com.sap.dtr.client.lib.protocol.XCM;
import com.sap.dtr.client.lib.protocol.entities.MultiStatusEntity;
import com.sap.dtr.client.lib.protocol.entities.ResourceElement;
import com.sap.dtr.client.lib.protocol.entities.StringEntity;
import com.sap.dtr.client.lib.protocol.requests.MultiStatusRequest;
import com.sap.dtr.client.lib.protocol.util.Encoder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class IntegrateRequest extends MultiStatusRequest {

	private static final String FORCE_INTEGRATE_VERSION = "force-integrate-version";
	private static final String KEEP_WORKSPACE_VERSION = "keep-workspace-version";
	private static final String PREVIEW_ONLY = "preview-only";

	private String source;
	private List groupSpecs = new ArrayList();
	private Set options = new HashSet();

	public IntegrateRequest(String path, String source) {
		super("INTEGRATE", path);
		this.source = source;
	}

	/**
	 * The keep and force options exclude each other: each one removes the other from the set, so
	 * at most one of the two is written.
	 */
	public void keepActiveVersions() {
		options.add(KEEP_WORKSPACE_VERSION);
		options.remove(FORCE_INTEGRATE_VERSION);
	}

	public void forceIntegratedVersions() {
		options.add(FORCE_INTEGRATE_VERSION);
		options.remove(KEEP_WORKSPACE_VERSION);
	}
	/**
	 * Preview-only does not depend on the other two options, and no method removes it once it is
	 * set.
	 */
	public void setPreviewOnly(){
		options.add(PREVIEW_ONLY);
	}
	
	public void addMemberGroupSpec(VersionSetGroupSpec groupSpec) {
		groupSpecs.add(groupSpec);
	}

	/**
	 * Returns 0 when valueOf returns null for the response entity; the other accessors return null
	 * in that case.
	 */
	public int countResources() {
		MultiStatusEntity entity = 
		    MultiStatusEntity.valueOf( getResponse().getEntity());
		return entity != null ? entity.countResources() : 0;
	}

	public ResourceElement getResource(int i) {
		MultiStatusEntity entity = 
		    MultiStatusEntity.valueOf( getResponse().getEntity());
		return entity != null ? entity.getResource(i) : null;
	}

	public Iterator getResources() {
		MultiStatusEntity entity = 
		    MultiStatusEntity.valueOf( getResponse().getEntity());
		return entity != null ? entity.getResources() : null;
	}

	public IRequestEntity prepareRequestEntity() {
		StringEntity body = null;
		// With a null source no body is built, and a null entity is both set and returned.
		if (source != null) {
			body = new StringEntity("text/xml","UTF-8" );
			body.append("<?xml version=\"1.0\" encoding=\"").append("utf-8").append("\"?>");
			body.append("<").append("XCM:").append("integrate");
			body.append(" xmlns=\"").append("DAV:").append("\"");
			body.append(XCM.PREFIXED_XMLNS);
			body.append(">");
			
			body.append("<").append("XCM:").append("source>");
			body.append("<href>").append(Encoder.encodeXml(source)).append("</href>");
			body.append("</").append("XCM:").append("source>");

			// The options element is written only if there is at least one flag or group spec.
			// Flags appear in HashSet iteration order, not in the order they were set.
			if (!options.isEmpty() || groupSpecs.size() > 0) {
				body.append("<").append("XCM:").append("options>");
				for (Iterator i = options.iterator(); i.hasNext();) {
					body.append("<").append("XCM:").append((String) i.next()).append("/>");
				}
				// Group specs go inside the options element, after the flag elements.
				VersionSetGroupSpec.prepareRequestEntities(body, groupSpecs, null);
				body.append("</").append("XCM:").append("options>");
			}
			body.append("</").append("XCM:").append("integrate>");
		}
		setRequestEntity(body);
		return body;
	}

}
