/*
 * Collects scheduled tasks from an XML response. A task start creates a new ScheduledTask and
 * appends it to the list. The field handlers fill in that current task from trimmed text. The task
 * end clears the current task, so field values arriving outside a task are ignored.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.basis.xml.ReflectiveSAXParser;

import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;

public class ScheduledTasksParser extends ReflectiveSAXParser {
	
	private List scheduledTasks = new LinkedList();
	
	private ScheduledTask currentScheduledTask;
	
	public ScheduledTasksParser() {
		super(true);
	}
		
	public void startTask(Attributes attr) {
		// A task is created only when its first attribute is named id. Otherwise the current task
		// stays null and that task's fields are dropped.
		if (attr != null && attr.getLocalName(0) != null && attr.getLocalName(0).equals("id")) {
			currentScheduledTask = new ScheduledTask(attr.getValue(0));
			scheduledTasks.add(currentScheduledTask);
		}
		
	}
	
	public void endStart_date(String value) {
		if (currentScheduledTask != null) {
			currentScheduledTask.setStartDate(value.trim());
		}
	}
	
	public void endNo_of_threads(String value) {
		if (currentScheduledTask != null) {
			// A non-numeric thread count throws NumberFormatException.
			currentScheduledTask.setNoOfThreads(Integer.parseInt(value.trim()));
		}
	}
	
	public void endMax_runtime(String value) {
		if (currentScheduledTask != null) {
			currentScheduledTask.setMaxRuntime(value.trim());
		}
	}

	public void endPeriodicity(String value) {
		if (currentScheduledTask != null) {
			currentScheduledTask.setPeriodicity(value.trim());
		}
	}
	
	public void endOne_vm_task(String value) {
		if (currentScheduledTask != null) {
			// Only the text true, in any letter case, sets the flag; any other text gives false.
			currentScheduledTask.setOneVmTask(Boolean.valueOf(value.trim()).booleanValue());
		}
	}

	public void endPrevious_invocation_date(String value) {
		if (currentScheduledTask != null) {
			currentScheduledTask.setPreviousInvocationDate(value.trim());
		}
	}

	public void endNext_invocation_date(String value) {
		if (currentScheduledTask != null) {
			currentScheduledTask.setNextInvocationDate(value.trim());
		}
	}

	public void endTask(String value) {
		currentScheduledTask = null;
	}
	
	/**
	 * Tasks come back in the order their start events arrived.
	 */
	public ScheduledTask[] getScheduledTasks() {
		return (ScheduledTask[])scheduledTasks.toArray(new ScheduledTask[scheduledTasks.size()]);
	}
}
