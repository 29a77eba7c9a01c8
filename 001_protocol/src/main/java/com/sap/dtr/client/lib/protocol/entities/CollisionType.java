package com.sap.dtr.client.lib.protocol.entities;

/**
 * The collision type values of a collision query (type-safe enumeration; compare by identity).
 * The string form is the value sent in the <code>collision-type</code> element.
 */
public final class CollisionType
{
	/**
	 * Any collision type: no condition is sent.
	 */
	public static final CollisionType ALL = new CollisionType("all");

	private String value;

	private CollisionType(String value)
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
