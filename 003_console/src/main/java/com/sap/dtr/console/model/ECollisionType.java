/*
 * A fixed set of three collision types built by a private constructor, so parse always returns one
 * of the shared constants and equality is identity.
 */
package com.sap.dtr.console.model;

import com.sap.dtr.cmdlinefwk.CommandLineException;

import java.text.MessageFormat;
import java.util.Locale;

public class ECollisionType {

	public static final ECollisionType PREDSUCC = new ECollisionType("PredSucc");
	public static final ECollisionType CYCLICMERGE = new ECollisionType("CyclicMerge");
	public static final ECollisionType NAME = new ECollisionType("Name");

	private final String name;

	private ECollisionType(String name) {
		this.name = name;
	}

	/**
	 * getName lower-cases the name, so PredSucc gives predsucc, while toString keeps its case.
	 */
	public String getName() {
		return name.toLowerCase(Locale.ENGLISH);
	}

	public String toString() {
		return name;
	}

	/**
	 * Matching ignores case, so predsucc or PREDSUCC both give PREDSUCC. An unknown name throws
	 * CommandLineException, and its message shows the upper-cased input.
	 */
	public static ECollisionType parse(String type) {
		type = type.toUpperCase(Locale.ENGLISH);
		if (type.equalsIgnoreCase(PREDSUCC.toString())) {
			return PREDSUCC;
		} else if (type.equalsIgnoreCase(CYCLICMERGE.toString())) {
			return CYCLICMERGE;
		} else if (type.equalsIgnoreCase(NAME.toString())) {
			return NAME;
		} else throw new CommandLineException(
			MessageFormat.format(
				Messages.getString("ECollisionType.UnknownCollisionType_Exception"),  //$NON-NLS-1$
				type
			));
	}
	
	/**
	 * A null array yields false.
	 */
	public boolean memberOf(ECollisionType[] collisionTypes) {
		if (collisionTypes != null) {
			for (int i = 0; i < collisionTypes.length; i++) {
				if (equals(collisionTypes[i])) {
					return true;
				}
			}
		}
		return false;
	}

}
