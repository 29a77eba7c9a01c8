/*
 * Drives a CommandLineApplication from code. It runs command strings, changes variable x directly
 * through the storage, then lists the variables again.
 */
package com.sap.dtr.cmdlinefwk.testapp;

import com.sap.dtr.cmdlinefwk.CommandLineApplication;
import com.sap.dtr.cmdlinefwk.IVariablesStorage;
import com.sap.dtr.cmdlinefwk.Variable;

public class TestHosting
{
	public static void main(String[] args)
	{
		CommandLineApplication application = new CommandLineApplication();
		application.runCommand("help");
		application.runCommand("vars -declare x -set x=abc");
		application.runCommand("vars");
		IVariablesStorage variablesStorage = application.getVariablesStorage();
		// x is found only because the earlier vars -declare command line ran first.
		Variable varX = variablesStorage.getDeclaredVariable("x");
		varX.updateValue("new value");
		application.runCommand("vars");
	}
}
