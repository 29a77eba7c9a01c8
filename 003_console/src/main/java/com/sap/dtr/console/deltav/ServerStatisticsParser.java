/*
 * Fills one ServerStatistics object from an XML response. Each end handler trims the element text
 * and stores it, parsing numeric fields with Long.parseLong. getServerStatistics returns that
 * object.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.basis.xml.ReflectiveSAXParser;

public class ServerStatisticsParser extends ReflectiveSAXParser {
	
	private ServerStatistics serverStatistics;

	public ServerStatisticsParser() {
		super(true);
		// The object exists from construction, so getServerStatistics never returns null; fields
		// with no element stay 0 or null.
		serverStatistics = new ServerStatistics();
	}

	public void endClosed_activities(String value) {
		// Text that is not a valid long throws NumberFormatException.
		serverStatistics.setClosedActivities(Long.parseLong(value.trim()));
	}

	public void endOpen_activities(String value) {
		serverStatistics.setOpenActivities(Long.parseLong(value.trim()));
	}

	public void endVersions(String value) {
		serverStatistics.setVersions(Long.parseLong(value.trim()));
	}

	public void endWorking_resources(String value) {
		serverStatistics.setWorkingResources(Long.parseLong(value.trim()));
	}

	public void endTotal_file_size(String value) {
		serverStatistics.setTotalFileSize(Long.parseLong(value.trim()));
	}

	public void endContent_store_size(String value) {
		serverStatistics.setContentStoreSize(Long.parseLong(value.trim()));
	}

	public void endStartup_time(String value) {
		serverStatistics.setStartupTime(value.trim());
	}

	public void endUp_time_millis(String value) {
		serverStatistics.setUpTimeMillis(Long.parseLong(value.trim()));
	}

	public ServerStatistics getServerStatistics() {
		return serverStatistics;
	}
}
