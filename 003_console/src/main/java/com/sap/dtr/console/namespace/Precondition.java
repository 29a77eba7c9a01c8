/*
 * Holds precondition constants that are set by reflection when the class loads; XCM_name_conflict
 * becomes the XCM namespace with the local name name-conflict.
 */
package com.sap.dtr.console.namespace;

public class Precondition extends QualifiedName {

	public static Precondition XCM_no_precondition;
	
	public static Precondition XCM_name_conflict;
	
	static {assignQualifiedNameFieldValues(Precondition.class);}
	
	/**
	 * Constructor for Precondition.
	 * @param namespace
	 * @param name
	 */
	public Precondition(Namespace namespace, String name) {
		super(namespace, name);
	}
}
