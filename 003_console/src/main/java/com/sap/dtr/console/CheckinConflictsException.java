package com.sap.dtr.console;

/**
 * Signals that a check-in was prevented by conflicts.
 * 
 */
public class CheckinConflictsException extends Exception {

	/**
	 * Marked transient, so the array is not serialized; a deserialized instance holds null here.
	 */
	private transient Resource[] conflicts;


	public CheckinConflictsException(Resource[] conflicts) {
		this.conflicts = conflicts;
	}

	/**
	 * Returns a list of conflicts that prevented the check-in.
	 */
	public Resource[] getConflicts() {
		return conflicts;
	}

	/**
	 * Builds the exception message as a comma-separated list of the conflicts.
	 */
	@Override
	public String getMessage() {
		// Joins the conflicts' toString() values with ", ", so two conflicts give "a, b". An empty
		// array gives an empty message, and a null array throws NullPointerException.
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < conflicts.length; i++) {
			if (i > 0) s.append(", ");
			s.append(conflicts[i].toString());
		}
		return s.toString();
	}
}
