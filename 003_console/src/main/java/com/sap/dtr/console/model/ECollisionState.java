/*
 * A fixed set of four collision states. The private constructor makes these constants the only
 * instances, and getName returns each name in lower case.
 */
package com.sap.dtr.console.model;

import java.util.Locale;

public class ECollisionState {

	public static final ECollisionState OPEN = new ECollisionState("open");
	public static final ECollisionState CLOSED = new ECollisionState("closed");
	public static final ECollisionState LOCKED = new ECollisionState("locked");
	public static final ECollisionState VIRTUAL = new ECollisionState("virtual");

	private final String name;

	public String getName() {
		return name.toLowerCase(Locale.ENGLISH);
	}

	private ECollisionState(String name) {
		this.name = name;
	}

}
