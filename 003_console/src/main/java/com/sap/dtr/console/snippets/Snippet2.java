/*
 * Connects, mounts a repository workspace path onto a local directory under the name testmount,
 * and syncs through that name. It then unmounts testmount with the -r option.
 */
package com.sap.dtr.console.snippets;

import com.sap.dtr.cmdlinefwk.ICommandLineResponseWriter;
import com.sap.dtr.cmdlinefwk.support.io.ConsoleCommandLineResponseWriter;
import com.sap.dtr.console.DTRConsoleApplication;

public class Snippet2 {

    public static void main(String[] args) {
        ICommandLineResponseWriter writer = new ConsoleCommandLineResponseWriter();
        
        DTRConsoleApplication app = new DTRConsoleApplication(writer);
        
        app.runCommand("connect dtr-beta.example:50000 console_user PASSWORD_PLACEHOLDER");
        app.runCommand("mount /ws/system/config/active/ c:/temp/activews testmount");
        app.runCommand("sync /ws/system/config/active/ testmount");
        app.runCommand("unmount -r testmount");
    }

}
