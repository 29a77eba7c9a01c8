/*
 * Represents an XML namespace URI with a short alias, and provides two shared constants and
 * lookups by URI or alias. Equality and hashing use only the URI, so the alias never affects
 * comparison.
 */
package com.sap.dtr.console.namespace;

public final class Namespace {
	public static final Namespace DAV = new Namespace("DAV:","DAV");
	public static final Namespace XCM = new Namespace("http://xml.sap.com/2002/12/dtr/xcm","XCM");


	/**
	 * Takes the alias of a matching constant; any other URI becomes its own alias.
	 */
	public Namespace(String namespace) {
		this.namespace = namespace;
		if(namespace.equals(DAV.namespace)){
			alias = DAV.alias;
		} else if(namespace.equals(XCM.namespace)){
			alias = XCM.alias;
		} else {
			alias = namespace;
		}
	}
	
	public Namespace(String namespace, String alias) {
		this.namespace = namespace;
		this.alias = alias;
	}
	
	/**
	 * Returns null for any URI other than the two constants, although the constructor accepts any
	 * URI.
	 */
	public static Namespace get(String namespace) {
		if (namespace.equals(DAV.namespace)) {
			return DAV;
		} else if (namespace.equals(XCM.namespace)) {
			return XCM;
		} else {
			return null;
		}
	}
	
	public String getAlias() {
		return alias;
	}

	public String getNamespace() {
		return namespace;
	}
	
	public boolean equals(Object obj) {
		return namespace.equals(((Namespace)obj).getNamespace());
	}

	public int hashCode() {
		return namespace.hashCode();
	}

	private String namespace, alias;
	
	/**
	 * Matches only the two constant aliases and returns null otherwise.
	 */
	public static final Namespace getByAlias(String alias) {
		if (alias.equals(DAV.alias)) {
			return DAV;
		} else if (alias.equals(XCM.alias)) {
			return XCM;
		} else {
			return null;
		}
	}
	
	public String toString() {
		return namespace;
	}
	
	public boolean isDav() {
		return DAV.equals(this);
	}
	
	public boolean isXcm() {
		return XCM.equals(this);
	}
}
