/*
 * Holds the filters for a report request: a creator, a name prefix and a list of workspace paths.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.basis.Path;

import java.util.LinkedList;
import java.util.List;

public class ReportParameters {

	private String creator;
	
	private String namePrefix;
	
	/**
	 * Starts empty and grows through addWorkspace; getWorkspaces hands out this same list, so
	 * changes by callers show up here.
	 */
	private List workspaces = new LinkedList();

	public String getCreator() {
		return creator;
	}

	public List getWorkspaces() {
		return workspaces;
	}

	public void addWorkspace(Path s) {
		workspaces.add(s);
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getNamePrefix() {
		return namePrefix;
	}

	public void setNamePrefix(String namePrefix) {
		this.namePrefix = namePrefix;
	}
}
