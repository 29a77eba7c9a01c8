package com.sap.dtr.console.namespace;

public class XmlTag extends QualifiedName {

	/**
	 * Set by the static block below to DAV with name "error".
	 */
	public static XmlTag DAV_error;
	
	static {assignQualifiedNameFieldValues(XmlTag.class);}
			
	/**
	 * Constructor for XmlTag.
	 * @param namespace
	 * @param name
	 */
	public XmlTag(Namespace namespace, String name) {
		super(namespace, name);
	}

}
