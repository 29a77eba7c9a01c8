/*
 * Runs the same workflow as the text-based snippet. Instead of parsing command lines, it fetches
 * command objects with getCommand, sets their properties and calls run. The Cd, Mkdir and
 * Mkworkspace objects are reused, so each reuse sets again the property its next run needs.
 * Results are read from the objects after run: the checkout's getWr value builds the put target,
 * and the integration's conflicts decide the final message.
 */
package com.sap.dtr.console.snippets.provisional;

import com.sap.dtr.cmdlinefwk.ICommandLineResponseWriter;
import com.sap.dtr.cmdlinefwk.support.io.ConsoleCommandLineResponseWriter;
import com.sap.dtr.console.DTRConsoleApplication;
import com.sap.dtr.console.commands.Cd;
import com.sap.dtr.console.commands.Checkin;
import com.sap.dtr.console.commands.Checkout;
import com.sap.dtr.console.commands.Connect;
import com.sap.dtr.console.commands.Integrate;
import com.sap.dtr.console.commands.Mkactivity;
import com.sap.dtr.console.commands.Mkdir;
import com.sap.dtr.console.commands.Mkworkspace;
import com.sap.dtr.console.commands.Put;

/**
 * Another snippet to test some basic operations 
 */
public class Snippet1 {

	public static void main(String[] args) {
		ICommandLineResponseWriter writer = new ConsoleCommandLineResponseWriter();
		
		DTRConsoleApplication app = new DTRConsoleApplication(writer);
		
		// Each cast assumes the name maps to that command class; otherwise a ClassCastException is
		// thrown.
		Connect conn = (Connect)app.getCommand("connect");
		conn.setRepository("dtr-alpha.example:50000");
		conn.setUser("console_user");
		conn.setPass("PASSWORD_PLACEHOLDER");
		conn.setActive(true);
		conn.run();
		
		Cd cd = (Cd)app.getCommand("cd");
		cd.setPath("/ws/");
		cd.run();
		
		Mkdir md = (Mkdir)app.getCommand("md");
		String folderName = "testFolder_Snippet1_" + System.currentTimeMillis();
		md.setResource(folderName);
		md.run();
		
		Mkworkspace mw = (Mkworkspace)app.getCommand("mw");
		mw.setWorkspace(folderName + "/myworkspace");
		mw.run();
		
		cd.setPath(folderName + "/myworkspace");
		cd.run();
		
		md.setResource("dir");
		md.run();
		
		// This activity name carries the /act/ prefix and is passed unchanged to every later
		// command.
		String activityName = "/act/testActivity_Snippet1_" + System.currentTimeMillis(); 
		Mkactivity ma = (Mkactivity)app.getCommand("ma");
		ma.setActivity(activityName);
		ma.run();
		
		Checkout co = (Checkout)app.getCommand("co");
		co.setActivity(activityName);
		co.setResource("dir");
		co.run();
		
		// Read after run and used as the folder of the put target.
		String wr = co.getWr();
		
		Put put = (Put)app.getCommand("put");
		put.setFilename("c:/temp/a.txt");
		put.setResource(wr+"/a.txt");
		put.run();

		Checkin ci = (Checkin)app.getCommand("ci");
		ci.setActivity(activityName);
		ci.run();
		
		mw.setWorkspace("/ws/" + folderName + "/anotherworkspace");
		mw.run();
		
		Integrate in = (Integrate)app.getCommand("integrate");
		in.setSource(new String[]{activityName});
		in.setTarget("/ws/" + folderName + "/anotherworkspace");
		in.run();
		
		// A null array and an empty array both count as no conflicts.
		String[] conflicts = in.getAllConflicts();
		if (conflicts != null && conflicts.length > 0) {
			app.getResponseWriter().println("We have conflicts");
		}
	}
}
