/*
 * Plain holder for server statistics: counts of closed and open activities, versions and working
 * resources, total file and content store sizes, the startup time as text, and the uptime in
 * milliseconds.
 */
package com.sap.dtr.console.deltav;

public class ServerStatistics {

	/**
	 * The counts and sizes are longs and stay 0 until their setters run.
	 */
	private long closedActivities;

	private long openActivities;

	private long versions;

	private long workingResources;

	private long totalFileSize;

	private long contentStoreSize;

	/**
	 * Kept as the server's text and not parsed, unlike the uptime.
	 */
	private String startupTime;

	private long upTimeMillis;

	public long getClosedActivities() {
		return closedActivities;
	}

	public void setClosedActivities(long closedActivities) {
		this.closedActivities = closedActivities;
	}
	
	public long getOpenActivities() {
		return openActivities;
	}

	public void setOpenActivities(long openActivities) {
		this.openActivities = openActivities;
	}

	public long getVersions() {
		return versions;
	}

	public void setVersions(long versions) {
		this.versions = versions;
	}

	public long getWorkingResources() {
		return workingResources;
	}

	public void setWorkingResources(long workingResources) {
		this.workingResources = workingResources;
	}

	public long getTotalFileSize() {
		return totalFileSize;
	}

	public void setTotalFileSize(long totalFileSize) {
		this.totalFileSize = totalFileSize;
	}

	public long getContentStoreSize() {
		return contentStoreSize;
	}

	public void setContentStoreSize(long contentStoreSize) {
		this.contentStoreSize = contentStoreSize;
	}

	public String getStartupTime() {
		return startupTime;
	}

	public void setStartupTime(String startupTime) {
		this.startupTime = startupTime;
	}

	public long getUpTimeMillis() {
		return upTimeMillis;
	}

	public void setUpTimeMillis(long upTimeMillis) {
		this.upTimeMillis = upTimeMillis;
	}
}
