package com.sap.dtr.cmdlinefwk;

/**
 * One option as it was typed on the command line: its name without the
 * leading "-" (the name, the alias or the "no"-prefixed form) and its value,
 * or <code>null</code> if the option has no value.
 */
public class Option {
	private String name;
	private String value;

	public Option(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Removes the value, e.g. when it turns out to be the first argument.
	 */
	public void clearValue() {
		value = null;
	}

	public String toString() {
		return "-" + name + (value != null ? " " + value : "");
	}
}
