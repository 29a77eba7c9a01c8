/*
 * Reads the resource count from an admin operation response; the count stays 0 if no
 * resource_count element ends.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.basis.xml.ReflectiveSAXParser;

public class AdminOperationResponseParser extends ReflectiveSAXParser {

	private int resourceCount;
	
	public AdminOperationResponseParser(){
		super(true);
	}
	
	/**
	 * The text is parsed as it stands, so it must be a bare decimal integer.
	 */
	public void endResource_count(String resourceCount){
		this.resourceCount=Integer.parseInt(resourceCount);
	}
	
	public int getResourceCount(){
		return resourceCount;
	}
}
