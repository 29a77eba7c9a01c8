package com.sap.dtr.client.lib.protocol.requests.xcm;

import com.sap.dtr.client.lib.protocol.HTTPException;
import com.sap.dtr.client.lib.protocol.IRequestEntity;
import com.sap.dtr.client.lib.protocol.IResponse;
import com.sap.dtr.client.lib.protocol.IResponseEntity;
import com.sap.dtr.client.lib.protocol.XCM;
import com.sap.dtr.client.lib.protocol.entities.StringEntity;
import com.sap.dtr.client.lib.protocol.requests.XMLRequest;
import com.sap.dtr.client.lib.protocol.util.Encoder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * HTTP <code>EXPORT</code> request with an XML body supporting history,
 * relocation, substitutions and segmented export.
 * 
 */
public class ExportRequest2 extends XMLRequest {

	private boolean includeHistory;
	private String targetRepositoryID;
	private Map    substitutionMapping;
	private boolean canHandleSegmentedExport;

	/**
	 * Construct <code>ExportRequest2</code>.
	 * @param theHref resource href.
	 */
	public ExportRequest2(String theHref) {
		super("EXPORT", theHref);
		
		// With these defaults, the body is an empty XCM:export element.
		this.includeHistory          = false;
		this.targetRepositoryID      = null;
		this.substitutionMapping     = null;
		this.canHandleSegmentedExport = false;

		// required for response parsing
		this.setDefaultParser (this);
	}
	
	public IResponseEntity parse (String requestHRef, IResponse response)
	  throws HTTPException {
		IResponseEntity entity = null;
		
		// As with ExportRequest, only non-200 responses are parsed, and a 200 leaves the entity
		// null.
		if(response.getStatus() != 200) {
			entity = super.parse(requestHRef, response);
		}
		return entity;
	}
	
	/**
	 * Extract the history of the object and include it
	 * in the export.
	 */
	public void includeHistory() {
		this.includeHistory = true;
	}

	/**
	 * Set the Target Repository ID that is used for relocation
	 * @param newTargetRepositoryID
	 */
	public void setTargetRepositoryID(String newTargetRepositoryID) {
		this.targetRepositoryID = newTargetRepositoryID;
	}
	
	/**
	 * Set a substitution mapping that is used in relocation. 
	 * @param variableName  Name of the Variable
	 * @param variableValue Corresponding replacement value
	 */
	public void addSubstitutionMapping(String variableName, String variableValue) {
		if (this.substitutionMapping == null) {
			this.substitutionMapping = new HashMap();
		}      
		
		// Adding the same variable name again replaces its earlier value.
		this.substitutionMapping.put(variableName, variableValue);
	}
	
	/**
	 * Set the request to be able to handle segmented export.
	 */
	public void handleSegmentedExport() {
		this.canHandleSegmentedExport = true;
	}
	
	/**
	 * Method to rebuild the request-body
	 */
	public IRequestEntity prepareRequestEntity() {
		StringEntity[] entity = null;
		entity = new StringEntity[1];
		entity[0 ] = new StringEntity("text/xml", "UTF-8");
		entity[0].append("<?xml version=\"1.0\" encoding=\""+"utf-8"+"\"?>");
		entity[0].append("<").append("XCM:").append("export");
		entity[0].append(" xmlns=\"").append("DAV:").append("\"");
		entity[0].append(XCM.PREFIXED_XMLNS).append(">");

		// The options element is written only when history is requested.
		if (this.includeHistory) {
			entity[0].append("<").append("XCM:").append("options>");
			
			if (this.includeHistory) {
				entity[0].append("<").append("XCM:").append("include-history/>");
			}
			
			entity[0].append("</").append("XCM:").append("options>");
		}

		// The repository ID is inserted as given, so it must already be valid XML text.
		if (this.targetRepositoryID != null) {
			entity[0].append("<").append("XCM:").append("relocate>");
			entity[0].append("<").append("XCM:").append("target-rep-id>");
			entity[0].append(this.targetRepositoryID).append("</");
			entity[0].append("XCM:").append("target-rep-id>");
			entity[0].append("</").append("XCM:").append("relocate>");
		}

		// The mapping is a HashMap, so the order of the entries in the body is not fixed.
		if (this.substitutionMapping != null) {
			entity[0].append("<").append("XCM:").append("substitutions>");

			Iterator iter = this.substitutionMapping.entrySet().iterator();
			
			while(iter.hasNext()) {
				Map.Entry   anEntry  = (Map.Entry)iter.next();
				String  theName  = (String)anEntry.getKey();
				String  theValue = (String)anEntry.getValue();
				
				// Both the name attribute and the value are XML-encoded.
				entity[0].append("<").append("XCM:").append("entry name=\"").append(Encoder.encodeXml(theName)).append("\">");
				entity[0].append(Encoder.encodeXml(theValue));
				entity[0].append("</").append("XCM:").append("entry>");
			}
			
			entity[0].append("</").append("XCM:").append("substitutions>");
		}
		
		// The segment marker is always the last child of export.
		if (this.canHandleSegmentedExport) {
			entity[0].append("<").append("XCM:").append("handles-segments/>");
		}
		
		entity[0].append("</").append("XCM:").append("export>");

		setRequestEntity(entity[0]);
		return entity[0];
	}

}
