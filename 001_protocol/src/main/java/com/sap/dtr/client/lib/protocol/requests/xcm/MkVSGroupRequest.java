/*
 * Builds the XML body of an MKVSGROUP request that creates a version-set group in the given
 * collection. Setters store the optional group fields and one of two member descriptions: an
 * explicit href list, or a base set with ISN bounds. prepareRequestEntity writes only the fields
 * that are non-null and declares every registered namespace prefix on the root element.
 */
package com.sap.dtr.client.lib.protocol.requests.xcm;

import com.sap.dtr.client.lib.protocol.IRequestEntity;
import com.sap.dtr.client.lib.protocol.XCM;
import com.sap.dtr.client.lib.protocol.entities.StringEntity;
import com.sap.dtr.client.lib.protocol.requests.XMLRequest;
import com.sap.dtr.client.lib.protocol.util.Encoder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MkVSGroupRequest extends XMLRequest {

	private String groupType;
	private String groupState;
	private Integer groupExternalState;
	private String displayName;

	private String baseVersionSet;
	private String[] memberVersionSets;
	
	private Integer minIsn;
	private Integer maxIsn;
	
	/**
	 * Maps a prefix, stored without its trailing colon, to a namespace URI; the constructor
	 * registers XCM so the XCM: elements written below resolve.
	 */
	private Map namespaces;
	
	public MkVSGroupRequest(String collection) {
		super("MKVSGROUP", collection);
		addNamespace("XCM:", XCM.NAMESPACE);
	}
	
	/**
	 * A trailing colon is stripped, so "XCM:" and "XCM" share one key and the later call wins.
	 */
	public void addNamespace(String prefix, String namespaceUri) {
		if (this.namespaces == null) {
			this.namespaces = new HashMap();
		}
		if (prefix.endsWith(":")) {
			this.namespaces.put(prefix.substring(0, prefix.length() - 1), namespaceUri);
		} else {
			this.namespaces.put(prefix, namespaceUri);
		}
	}
	
	public void setGroupType(String groupType) {
		this.groupType = groupType;
	}
	
	public void setGroupState(String groupState) {
		this.groupState = groupState;
	}
	
	public void setGroupExternalState(Integer groupExternalState) {
		this.groupExternalState = groupExternalState;
	}
	
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	/**
	 * Both element-set setters write baseVersionSet, so whichever runs last decides it.
	 */
	public void setExplicitElementSet(String[] memberVersionSets, String baseVersionSet) {
		this.memberVersionSets = memberVersionSets;
		this.baseVersionSet = baseVersionSet;
	}
	
	/**
	 * memberVersionSets is not cleared here, so after an earlier explicit call the ISN bounds are
	 * not written.
	 */
	public void setImplicitElementSet(String baseVersionSet, Integer minIsn, Integer maxIsn) {
		this.baseVersionSet = baseVersionSet;
		this.minIsn = minIsn;
		this.maxIsn = maxIsn;
	}
	
	public IRequestEntity prepareRequestEntity() {
		StringEntity entity = new StringEntity("text/xml", "UTF-8");
		entity.append("<?xml version=\"1.0\" encoding=\"").append("utf-8").append("\"?>");
		entity.append("<").append("XCM:").append("mkvsgroup");
		entity.append(" xmlns=\"DAV:\"");
		// HashMap iteration order is unspecified, so the order of the xmlns attributes can differ
		// between runs.
		if (this.namespaces != null && this.namespaces.size() > 0) {
			Iterator iter = this.namespaces.keySet().iterator();
			while (iter.hasNext()) {
				String prefix = (String)iter.next();
				entity.append(" xmlns:").append(prefix).append("=\"").append(this.namespaces.get(prefix)).append("\"");
			}
		}
		entity.append(">");
		// group-type is written unconditionally, unlike the optional fields that follow it.
		entity.append("<").append("XCM:").append("group-type>");
		entity.append(Encoder.encodeXml(this.groupType));
		entity.append("</").append("XCM:").append("group-type>");
		if (this.groupState != null) {
			entity.append("<").append("XCM:").append("group-state>");
			entity.append(this.groupState);
			entity.append("</").append("XCM:").append("group-state>");
		}
		if (this.groupExternalState != null) {
			entity.append("<").append("XCM:").append("group-external-state>");
			entity.append(this.groupExternalState.toString());
			entity.append("</").append("XCM:").append("group-external-state>");
		}
		if (this.displayName != null) {
			entity.append("<displayname>");
			entity.append(Encoder.encodeXml(this.displayName));
			entity.append("</displayname>");
		}
		if (this.baseVersionSet != null) {
			entity.append("<").append("XCM:").append("base-version-set>");
			entity.append("<href>").append(Encoder.encodeXml(this.baseVersionSet)).append("</href>");
			entity.append("</").append("XCM:").append("base-version-set>");
		}
		// An explicit member list takes precedence: min-isn and max-isn are considered only when
		// it is null, and each bound is then written only if it is non-null.
		if (this.memberVersionSets != null) {
			entity.append("<").append("XCM:").append("element-set>");
			for (int i = 0; i < this.memberVersionSets.length; i++) {
				entity.append("<href>").append(Encoder.encodeXml(this.memberVersionSets[i])).append("</href>");
			}
			entity.append("</").append("XCM:").append("element-set>");
		} else {
			if (this.minIsn != null) {
				entity.append("<").append("XCM:").append("min-isn>");
				entity.append(this.minIsn.toString());
				entity.append("</").append("XCM:").append("min-isn>");
			}
			if (this.maxIsn != null) {
				entity.append("<").append("XCM:").append("max-isn>");
				entity.append(this.maxIsn.toString());
				entity.append("</").append("XCM:").append("max-isn>");
			}
		}
		entity.append("</").append("XCM:").append("mkvsgroup>");
		
		setRequestEntity(entity);
		return entity;
	}
	
}
