/*
 * Command whose runCommand does nothing when run.
 */
package com.sap.dtr.console.commands;

public class PostCommand extends JDavCommand
{

	protected void runCommand() throws Exception
	{

	}
}
