/*
 * Supplies command text one line at a time and reports whether input is interactive.
 */
package com.sap.dtr.cmdlinefwk;

public interface ICommandLineTextReader {
	String readLine();
	boolean isInteractive();
}
