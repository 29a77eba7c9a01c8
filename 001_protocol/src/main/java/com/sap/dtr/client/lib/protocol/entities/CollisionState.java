package com.sap.dtr.client.lib.protocol.entities;

/**
 * The collision state values of a collision query (type-safe enumeration; compare by identity).
 * The string form is the value sent in the <code>collision-state</code> element.
 */
public final class CollisionState
{
	/**
	 * Any collision state: no condition is sent.
	 */
	public static final CollisionState ALL = new CollisionState("all");

	private String value;

	private CollisionState(String value)
	{
		this.value = value;
	}

	/**
	 * Returns the value sent on the wire.
	 */
	public String toString()
	{
		return value;
	}
}
