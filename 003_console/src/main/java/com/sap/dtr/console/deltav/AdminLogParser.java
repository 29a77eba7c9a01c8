/*
 * Collects admin log records from an XML response. startAdmin_log creates a new AdminLog and
 * appends it to the list. The end handlers then copy trimmed element text into that record, and
 * endAdmin_log closes it, so values outside an admin_log element are dropped. getAdminLogs returns
 * the records in the order they were opened.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.basis.xml.ReflectiveSAXParser;

import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;

public class AdminLogParser extends ReflectiveSAXParser {
	private List adminLogs= new LinkedList();
	/**
	 * The record being filled; it is null outside an admin_log element.
	 */
	private AdminLog currentAdminLog;
	
	public AdminLogParser() {
		super(true);
	}
	
	public void startAdmin_log(Attributes attr) {
	    currentAdminLog = new AdminLog();
	    adminLogs.add(currentAdminLog);
	}
	
	public void endObject_id(String value) {
		if (currentAdminLog != null)
		    currentAdminLog.setObjectId(value.trim());
	}
	
	/**
	 * Numeric fields go through Integer.parseInt after trimming, so non-numeric text throws
	 * NumberFormatException.
	 */
	public void endObject_type(String value) {
		if (currentAdminLog != null)
		    currentAdminLog.setObjectType(Integer.parseInt(value.trim()));
	}
	
	public void endObject_type_name(String value) {
	    if (currentAdminLog != null)
	        currentAdminLog.setObjectTypeName(value.trim());
	}
	
	public void endOperation_type(String value) {
	    if (currentAdminLog != null)
	        currentAdminLog.setOperationType(Integer.parseInt(value.trim()));
	}
	
	public void endOperation_type_name(String value) {
	    if (currentAdminLog != null)
	        currentAdminLog.setOperationTypeName(value.trim());
	}
	
	public void endFlags(String value) {
	    if (currentAdminLog != null)
	        currentAdminLog.setFlags(Integer.parseInt(value.trim()));
	}
	
	public void endFlags_name(String value) {
	    if (currentAdminLog != null)
	        currentAdminLog.setFlagsName(value.trim());
	}
	
	public void endUser(String value) {
	    if (currentAdminLog != null)
	        currentAdminLog.setUser(value.trim());
	}
	
	public void endLog_time(String value) {
	    if (currentAdminLog != null)
	        currentAdminLog.setLogTime(value.trim());
	}
	
	public void endObject_name(String value) {
	    if (currentAdminLog != null)
	        currentAdminLog.setObjectName(value.trim());
	}
	
	public void endObject_display_name(String value) {
	    if (currentAdminLog != null)
	        currentAdminLog.setObjectDisplayName(value.trim());
	}
	
	public void endComment(String value) {
	    if (currentAdminLog != null)
	        currentAdminLog.setComment(value.trim());
	}
	
	public void endAdmin_log(String value) {
	    currentAdminLog = null;
	}
	
	/**
	 * Returns a new array each time; an empty list gives an empty array.
	 */
	public AdminLog[] getAdminLogs() {
		return (AdminLog[])adminLogs.toArray(new AdminLog[adminLogs.size()]);
	}
}
