/*
 * Runs most steps as command lines with runCommand. The checkout and the integration go through
 * parseCommand instead, so the snippet keeps those command objects, runs them itself and reads
 * their results. The checkout's getWr value is spliced into the put command line. The
 * integration's conflict list decides whether a notice is printed.
 */
package com.sap.dtr.console.snippets.provisional;

import com.sap.dtr.cmdlinefwk.ICommandLineResponseWriter;
import com.sap.dtr.cmdlinefwk.support.io.ConsoleCommandLineResponseWriter;
import com.sap.dtr.console.DTRConsoleApplication;
import com.sap.dtr.console.commands.Checkout;
import com.sap.dtr.console.commands.Integrate;

/**
 * This snippet shows how to parse command lines into commands, and how to check
 * if there were any conflicts.
 *
 */
public class Snippet2 {

    public static void main(String[] args) {
        ICommandLineResponseWriter writer = new ConsoleCommandLineResponseWriter();
        
        DTRConsoleApplication app = new DTRConsoleApplication(writer);
        
        app.runCommand("connect dtr-alpha.example:50000 console_user PASSWORD_PLACEHOLDER");
        app.runCommand("cd /ws/");
        String folderName = "testFolder_Snippet1_" + System.currentTimeMillis();
        app.runCommand("md " + folderName);
        app.runCommand("mw " + folderName + "/myworkspace");
        app.runCommand("cd " + folderName + "/myworkspace");
        app.runCommand("md dir");
        String activityName = "testActivity_Snippet1_" + System.currentTimeMillis(); 
        app.runCommand("ma " + activityName);
        // The parsed command is run here before its getWr value is read for the put line.
        Checkout co = (Checkout)app.parseCommand("co dir " + activityName);
        co.run();
        String wr = co.getWr();
        app.runCommand("put c:/temp/a.txt " + wr + "/a.txt");
        app.runCommand("ci " + activityName);
        app.runCommand("mw /ws/" + folderName + "/anotherworkspace");
        
        Integrate i = (Integrate)app.parseCommand("integrate /act/" + activityName + " /ws/" + folderName + "/anotherworkspace");
        i.run();
        
        // A null or empty array means no conflicts. The notice goes to the same writer the
        // application was built with.
        String[] conflicts = i.getAllConflicts();
        if (conflicts != null && conflicts.length > 0) {
            writer.println("We have conflicts!");
        }
        
    }
}
