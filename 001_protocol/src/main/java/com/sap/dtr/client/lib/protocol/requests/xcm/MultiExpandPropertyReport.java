/*
 * Combines several expand-property reports into one REPORT body with an XCM multi-expand-property
 * root. Each add call pairs an ExpandPropertyReport, which supplies the property part, with the
 * hrefs it applies to. prepareRequestEntity then writes one XCM:item per pair, in the order the
 * pairs were added.
 */
package com.sap.dtr.client.lib.protocol.requests.xcm;

import com.sap.dtr.client.lib.protocol.IRequestEntity;
import com.sap.dtr.client.lib.protocol.XCM;
import com.sap.dtr.client.lib.protocol.entities.StringEntity;
import com.sap.dtr.client.lib.protocol.requests.dav.ExpandPropertyReport;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class MultiExpandPropertyReport extends BaseReport {
	private List propertiesResourcesList = new LinkedList();
	
	/**
	 * The request URI is empty; the resources to report on travel as hrefs inside each item.
	 */
	public MultiExpandPropertyReport() {
		super("REPORT", "");
		addNamespace("XCM:", XCM.NAMESPACE);
	}
	
	/**
	 * The returned report is held by reference, so properties the caller adds to it afterwards, up
	 * to prepareRequestEntity, end up in this item.
	 */
	public ExpandPropertyReport addItem(String resourcePath) {
		ExpandPropertyReport expandPropertyReport = new ExpandPropertyReport(resourcePath);
		propertiesResourcesList.add(new ExpandPropertyReportEntry(expandPropertyReport, new String[] {resourcePath}));
		
		return expandPropertyReport;
	}

	/**
	 * The inner report gets an empty path; the item's hrefs come only from resourcePaths, and all
	 * of them share one property selection.
	 */
	public ExpandPropertyReport addItems(String[] resourcePaths) {
		ExpandPropertyReport expandPropertyReport = new ExpandPropertyReport("");
		propertiesResourcesList.add(new ExpandPropertyReportEntry(expandPropertyReport, resourcePaths));
		
		return expandPropertyReport;
	}	
	
	/**
	 * Uses the report's own path as the single href.
	 */
	public void addItem(ExpandPropertyReport expandPropertyReport) {
		propertiesResourcesList.add(new ExpandPropertyReportEntry(expandPropertyReport, new String[] {expandPropertyReport.getPath()}));
	}	
	
	public IRequestEntity prepareRequestEntity() {
		StringEntity entity = null;
		
		entity = new StringEntity("text/xml", "UTF-8");
		entity.append("<?xml version=\"1.0\" encoding=\"").append("utf-8").append("\"?>");
		entity.append("<").append("XCM:").append("multi-expand-property");
		entity.append(" xmlns=\"DAV:\"");
		if (this.namespaces != null && this.namespaces.size() > 0) {
			Iterator iter = this.namespaces.keySet().iterator();
			while (iter.hasNext()) {
				String prefix = (String)iter.next();
				entity.append(" xmlns:").append(prefix).append("=\"").append(this.namespaces.get(prefix)).append("\"");
			}
		}
		entity.append(">");
		
		// With no items added, the body is just the empty root element.
		Iterator iter = propertiesResourcesList.iterator();
		while (iter.hasNext()) {
			ExpandPropertyReportEntry epre = (ExpandPropertyReportEntry)iter.next();
			
			ExpandPropertyReport exProp = epre.getExpandPropertyReport();
			
			entity.append("<").append("XCM:").append("item>");
			String[] resourcePaths = epre.getResourcePaths();
			for (int i = 0; i < resourcePaths.length; i++) {
				entity.append("<href>").append(resourcePaths[i]).append("</href>");
			}
			exProp.appendPropertyEntities(entity);
			entity.append("</").append("XCM:").append("item>");
			
		}
		
		entity.append("</").append("XCM:").append("multi-expand-property>");
		
		setRequestEntity(entity);
		return entity;
	}
	
	/**
	 * Pairs a report with the hrefs written in front of its properties; neither is changed after
	 * construction.
	 */
	private class ExpandPropertyReportEntry {
		
		private ExpandPropertyReport expandPropertyReport = null;
		private String[] resourcePaths = null;
		
		public ExpandPropertyReportEntry(ExpandPropertyReport expandPropertyReport, String[] resourcePaths) {
			this.expandPropertyReport = expandPropertyReport;
			this.resourcePaths = resourcePaths;
		}
		
		public ExpandPropertyReport getExpandPropertyReport() {
			return expandPropertyReport;
		}
		
		public String[] getResourcePaths() {
			return resourcePaths;
		}
		
	}
	
}
