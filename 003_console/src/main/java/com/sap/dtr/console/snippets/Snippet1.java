/*
 * Runs a fixed series of console command lines against one application. It connects, then makes a
 * timestamped folder with a workspace and a directory in it. It opens an activity, checks out the
 * directory, puts a local file and checks it in, then integrates the activity into a second
 * workspace.
 */
package com.sap.dtr.console.snippets;

import com.sap.dtr.cmdlinefwk.ICommandLineResponseWriter;
import com.sap.dtr.cmdlinefwk.support.io.ConsoleCommandLineResponseWriter;
import com.sap.dtr.console.DTRConsoleApplication;

public class Snippet1 {

	public static void main(String[] args ) {
		ICommandLineResponseWriter writer = new ConsoleCommandLineResponseWriter();
		
		DTRConsoleApplication app = new DTRConsoleApplication(writer);
		
		app.runCommand("connect dtr-alpha.example:50000 console_user PASSWORD_PLACEHOLDER");
		app.runCommand("cd /ws/");
		// The millisecond suffix keeps names from clashing with those left by earlier runs.
		String folderName = "testFolder_Snippet1_" + System.currentTimeMillis();
		app.runCommand("md " + folderName);
		app.runCommand("mw " + folderName + "/myworkspace");
		app.runCommand("cd " + folderName + "/myworkspace");
		app.runCommand("md dir");
		String activityName = "testActivity_Snippet1_" + System.currentTimeMillis(); 
		app.runCommand("ma " + activityName);
		app.runCommand("co dir " + activityName);
		app.runCommand("put c:/temp/a.txt $wr/a.txt");
		app.runCommand("ci " + activityName);
		// The path is absolute because the earlier cd moved into the first workspace.
		app.runCommand("mw /ws/" + folderName + "/anotherworkspace");
		app.runCommand("integrate /act/" + activityName + " /ws/" + folderName + "/anotherworkspace");
	}
	
}
