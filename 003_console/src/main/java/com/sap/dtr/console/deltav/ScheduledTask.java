/*
 * Plain holder for one scheduled task as the server reports it. The id is fixed at construction.
 * The other settings are mutable: start date, thread count, maximum runtime, periodicity, the
 * one-VM flag, and the previous and next invocation dates.
 */
package com.sap.dtr.console.deltav;

public class ScheduledTask {

	private final String id;

	/**
	 * Dates, runtime and periodicity are kept as the server's strings and never parsed here.
	 */
	private String startDate;
	
	/**
	 * Stays 0, and oneVmTask stays false, until the matching setter runs.
	 */
	private int noOfThreads;

	private String maxRuntime;
	
	private String periodicity;
	
	private boolean oneVmTask;

	private String previousInvocationDate;
	
	private String nextInvocationDate;

	public ScheduledTask(String id) {
		this.id = id;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}
	
	public void setNoOfThreads(int noOfThreads) {
		this.noOfThreads = noOfThreads;
	}

	public void setMaxRuntime(String maxRuntime) {
		this.maxRuntime = maxRuntime;
	}

	public void setPeriodicity(String periodicity) {
		this.periodicity = periodicity;
	}

	public void setOneVmTask(boolean oneVmTask) {
		this.oneVmTask = oneVmTask;
	}

	public void setPreviousInvocationDate(String previousInvocationDate) {
		this.previousInvocationDate = previousInvocationDate;
	}

	public void setNextInvocationDate(String nextInvocationDate) {
		this.nextInvocationDate = nextInvocationDate;
	}

	public String getId() {
	
		return id;
	}
	
	// Getters

	public String getStartDate() {
	
		return startDate;
	}

	public int getNoOfThreads() {
	
		return noOfThreads;
	}

	public String getMaxRuntime() {
	
		return maxRuntime;
	}

	public String getPeriodicity() {
	
		return periodicity;
	}

	public boolean getOneVmTask() {
	
		return oneVmTask;
	}
	
	public String getPreviousInvocationDate() {
	
		return previousInvocationDate;
	}
	
	public String getNextInvocationDate() {
	
		return nextInvocationDate;
	}
}
