/*
 * Builds the XML body of a MKPROPAGATIONLIST request whose multistatus reply is then read back as
 * resources. Callers name a workspace, optionally narrow it with included and excluded paths, and
 * choose one source selection: a date range, a sequence range, one of four href sets, or a
 * snapshot. Each select call replaces the previous kind of selection. prepareRequestEntity turns
 * this state into the body, and the count and get methods parse the response entity anew on every
 * call.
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
import java.util.Iterator;

public class MkPropagationRequest extends MultiStatusRequest {
	private String workspace;
	
	private String rangeFrom = null;
	private String rangeTo = null;
	/**
	 * Holds the hrefs for whichever of the four set selections is current; all four kinds share
	 * this one list.
	 */
	private ArrayList set;
	private ArrayList pathSet;
	private ArrayList excludePathSet;
	private String snapshot;
	/**
	 * Zero means no source was chosen and the constants below are the other values;
	 * prepareRequestEntity writes the populateproplist block only when this is positive.
	 */
	private int sourceSelection = 0;
	
	private static final int BY_DATE			= 1;
	private static final int BY_ISN             = 2;
	private static final int BY_VERSION_SET		= 3;
	private static final int BY_VCR_SET         = 4;
	private static final int BY_ACTIVITY_SET    = 5;
	private static final int BY_PROP_SET        = 6;
	private static final int BY_SNAPSHOT        = 7;
	
	public MkPropagationRequest(String uri) {
		super("MKPROPAGATIONLIST", uri);
	}
	
	public void setWorkspace(String workspace) {
		this.workspace = workspace;
	}
	
	/**
	 * Paths accumulate across calls and are never removed; they are written whatever the source
	 * selection kind is.
	 */
	public void selectPath(String path) {
		if (pathSet == null) {
			pathSet = new ArrayList();
		}
		pathSet.add(path);
	}
	
	public void selectPaths(String[] paths) {
		if (pathSet == null) {
			pathSet = new ArrayList();
		}
		for (int i = 0; i < paths.length; i++) {
			pathSet.add(paths[i]);
		}
	}
	
	/**
	 * Accumulates like the included paths; the excluded list is written after them, inside the
	 * same add element.
	 */
	public void selectExcludedPath(String path) {
		if (excludePathSet == null) {
			excludePathSet = new ArrayList();
		}
		excludePathSet.add(path);
	}
	
	public void selectExcludedPaths(String[] paths) {
		if (excludePathSet == null) {
			excludePathSet = new ArrayList();
		}
		for (int i = 0; i < paths.length; i++) {
			excludePathSet.add(paths[i]);
		}
	}	
	
	public void selectIntegrationDate(String from, String to) {
		this.rangeFrom = from;
		this.rangeTo = to;
		this.sourceSelection = BY_DATE;
	}
	
	/**
	 * Order matters here: the one-argument overload first clears both bounds through the
	 * no-argument one, so (5, 9) ends with rangeFrom "5" and rangeTo "9"; a rangeTo set before
	 * that chain would be wiped.
	 */
	public void selectIntegrationSequenceRange(int from, int to) {
		selectIntegrationSequenceRange(from);
		this.rangeTo = Integer.toString(to);
	}
	
	/**
	 * Leaves rangeTo null, so only a from bound is written; from 12 gives just
	 * <XCM:from>12</XCM:from> inside the range element.
	 */
	public void selectIntegrationSequenceRange(int from) {
		selectIntegrationSequenceRange();
		this.rangeFrom = Integer.toString(from);
	}
	
	public void selectIntegrationSequenceRange() {
		this.rangeFrom = null;
		this.rangeTo   = null;
		this.sourceSelection = BY_ISN;
	}
	
	public void selectVersionSet(String[] versionSet) {
		selectSet(versionSet, BY_VERSION_SET);			
	}
	
	public void selectVCRSet(String[] vcrSet) {
		selectSet(vcrSet, BY_VCR_SET);			
	}
	
	public void selectActivitySet(String[] activitySet) {
		selectSet(activitySet, BY_ACTIVITY_SET);			
	}
	
	public void selectPropagationSet(String[] propagationSet) {
		selectSet(propagationSet, BY_PROP_SET);			
	}
	
	public void selectSnapshot(String snapshot) {
		this.snapshot = snapshot;
		this.sourceSelection = BY_SNAPSHOT;
	}
	
	/**
	 * A null snapshot makes prepareRequestEntity write an empty <XCM:snapshot/> element instead of
	 * one carrying text.
	 */
	public void selectSnapshotNow() {
		selectSnapshot(null);
	}
	
	/**
	 * Re-reads the response entity on each call; when it cannot be viewed as a multistatus entity
	 * the count is 0, and getResource and getResources return null in the same case.
	 */
	public int countResources() {
		MultiStatusEntity entity = MultiStatusEntity.valueOf(getResponse().getEntity());
		return entity != null ? entity.countResources() : 0;
	}

	public ResourceElement getResource(int index) {		
		MultiStatusEntity entity = MultiStatusEntity.valueOf(getResponse().getEntity());
		return entity != null ? entity.getResource(index) : null;
	}
	
	public Iterator getResources() {
		MultiStatusEntity entity = MultiStatusEntity.valueOf(getResponse().getEntity());
		return entity != null ? entity.getResources() : null;
	}
	
	/**
	 * Without a workspace nothing is built and a null entity is stored, so the request goes
	 * without a body. With a workspace but no source selection, the body holds only the workspace
	 * href. Inside XCM:add the included paths, the excluded paths and the selection element appear
	 * in that order.
	 */
	public IRequestEntity prepareRequestEntity() {
		StringEntity entity = null;
		
		if (this.workspace != null) {
			entity = new StringEntity("text/xml", "UTF-8");
			entity.append("<?xml version=\"1.0\" encoding=\"").append("utf-8").append("\"?>");
			entity.append("<").append("XCM:").append("mkpropagationlist");
			entity.append(" xmlns=\"DAV:\"").append(XCM.PREFIXED_XMLNS).append(">");
			entity.append("<workspace><href>");		
			entity.append(Encoder.encodeXml(this.workspace));
			entity.append("</href></workspace>");
			
			if (this.sourceSelection > 0) {
				entity.append("<").append("XCM:").append("populateproplist>");
				entity.append("<").append("XCM:").append("add>");
				
				if (this.pathSet != null) {
					entity.append("<").append("XCM:").append("path-set>");
					for (int i = 0; i < this.pathSet.size(); i++) {
						entity.append("<").append("XCM:").append("path>");
						entity.append(Encoder.encodeXml((String)this.pathSet.get(i))); 
						entity.append("</").append("XCM:").append("path>");
					}
					entity.append("</").append("XCM:").append("path-set>");
				}
				
				if (this.excludePathSet != null) {
					entity.append("<").append("XCM:").append("exclude-path-set>");
					for (int i = 0; i < this.excludePathSet.size(); i++) {
						entity.append("<").append("XCM:").append("path>");
						entity.append(Encoder.encodeXml((String)this.excludePathSet.get(i))); 
						entity.append("</").append("XCM:").append("path>");
					}
					entity.append("</").append("XCM:").append("exclude-path-set>");
				}
	
				switch(this.sourceSelection) {
					case BY_DATE:
						entity.append("<").append("XCM:").append("integration-date>");
						writeRange(entity);
						entity.append("</").append("XCM:").append("integration-date>");
						break;
					case BY_ISN:
						entity.append("<").append("XCM:").append("integration-sequence-range>");
						writeRange(entity);
						entity.append("</").append("XCM:").append("integration-sequence-range>");
						break;
					// version-set and activity-set carry no prefix, so they fall in the default
					// DAV: namespace declared on the root; the other selection elements are
					// XCM-prefixed.
					case BY_VERSION_SET:
						entity.append("<version-set>");
						writeSet(entity);
						entity.append("</version-set>");
						break;
					case BY_VCR_SET:
						entity.append("<").append("XCM:").append("vcr-set>");
						writeSet(entity);
						entity.append("</").append("XCM:").append("vcr-set>");
						break;
					case BY_ACTIVITY_SET:
						entity.append("<activity-set>");
						writeSet(entity);
						entity.append("</activity-set>");
						break;
					case BY_PROP_SET:
						entity.append("<").append("XCM:").append("propagation-set>");
						writeSet(entity);
						entity.append("</").append("XCM:").append("propagation-set>");
						break;
					case BY_SNAPSHOT:
						entity.append("<").append("XCM:").append("snapshot");
						if (this.snapshot == null) {
							entity.append("/>");
						} else {
							entity.append(">").append(Encoder.encodeXml(this.snapshot));
							entity.append("</").append("XCM:").append("snapshot>");
						}
						break;					
					default:
						entity = null;
				}
				entity.append("</").append("XCM:").append("add>");
				entity.append("</").append("XCM:").append("populateproplist>");
			}
			
			entity.append("</").append("XCM:").append("mkpropagationlist>");
		}
		
		setRequestEntity(entity);
		return entity;
	}
	
	private void writeRange(StringEntity entity) {
		writeRangeBorder(entity, "from", rangeFrom);
		writeRangeBorder(entity, "to", rangeTo);		
	}
	
	/**
	 * A null bound is skipped entirely, so an open-ended range carries only the bound that was
	 * set.
	 */
	private void writeRangeBorder(StringEntity entity, String elementName, String rangeBorder) {
		if (rangeBorder != null) {
			entity.append("<").append("XCM:").append(new StringBuffer().append(elementName).append(">").toString());
			entity.append(Encoder.encodeXml(rangeBorder));
			entity.append("</").append("XCM:").append(new StringBuffer().append(elementName).append(">").toString());
		}			
	}
	
	private void writeSet(StringEntity entity) {
		if (this.set != null) {
			for (int i = 0; i < this.set.size(); i++) {
				entity.append("<href>").append(Encoder.encodeXml((String)this.set.get(i))).append("</href>");
			}
		}
	}
	
	/**
	 * Consecutive calls of the same kind append: version set {a} then {b} gives [a, b], and a
	 * following activity set {c} clears the list first and gives [c]. Any other selection in
	 * between, such as a date range, also changes sourceSelection, so a later set call starts
	 * afresh.
	 */
	private void selectSet(String[] set, int sourceSelection) {
		if (this.set == null) {
			this.set = new ArrayList();
		} else if (this.sourceSelection != sourceSelection) {
			this.set.clear();
		}
		for (int i = 0; i < set.length; i++) {
			this.set.add(set[i]);
		}
		this.sourceSelection = sourceSelection;
	}

}
