/*
 * Holds one admin log entry as plain mutable fields, filled through setters and read through
 * getters, with no checks or conversions between them.
 */
package com.sap.dtr.console.deltav;

/**
 * One entry of an admin log (<code>/sysconfig/adminlogs/...</code>), see AdminLogParser.
 */
public class AdminLog {

	private String objectId;

	/**
	 * The numeric object type and objectTypeName are set independently, and neither setter updates
	 * the other, so they can disagree.
	 */
	private int objectType;

	private String objectTypeName;

	/**
	 * Like the object type, the numeric operation type and operationTypeName are set separately
	 * and never derived from each other.
	 */
	private int operationType;

	private String operationTypeName;

	/**
	 * The flags are kept as an int, while flagsName is stored separately and not computed from it.
	 */
	private int flags;

	private String flagsName;

	private String user;

	/**
	 * Kept as the exact text passed to setLogTime, with no parsing or formatting.
	 */
	private String logTime;

	private String objectName;

	private String objectDisplayName;

	private String comment;

	/**
	 * Until their setters are called, the String fields are null and the int fields are 0.
	 */
	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public void setObjectType(int objectType) {
		this.objectType = objectType;
	}

	public void setObjectTypeName(String objectTypeName) {
		this.objectTypeName = objectTypeName;
	}

	public void setOperationType(int operationType) {
		this.operationType = operationType;
	}

	public void setOperationTypeName(String operationTypeName) {
		this.operationTypeName = operationTypeName;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public void setFlagsName(String flagsName) {
		this.flagsName = flagsName;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setLogTime(String logTime) {
		this.logTime = logTime;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public void setObjectDisplayName(String objectDisplayName) {
		this.objectDisplayName = objectDisplayName;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	// Getters

	public String getObjectId() {
	
		return objectId;
	}

	public int getObjectType() {
	
		return objectType;
	}

	public String getObjectTypeName() {
	
		return objectTypeName;
	}

	public int getOperationType() {
	
		return operationType;
	}

	public String getOperationTypeName() {
	
		return operationTypeName;
	}

	public int getFlags() {
	
		return flags;
	}

	public String getFlagsName() {
	
		return flagsName;
	}

	public String getUser() {
	
		return user;
	}

	public String getLogTime() {
	
		return logTime;
	}

	public String getObjectName() {
	
		return objectName;
	}

	public String getObjectDisplayName() {
	
		return objectDisplayName;
	}

	public String getComment() {
	
		return comment;
	}
}
