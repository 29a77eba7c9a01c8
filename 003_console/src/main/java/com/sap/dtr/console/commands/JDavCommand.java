/*
 * Shared base for console commands. The framework injects the writer and the application, run
 * wraps the subclass's runCommand, and getSession supplies either an explicitly set session or the
 * session manager's current one.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.CommandLineApplication;
import com.sap.dtr.cmdlinefwk.IApplicationAwareCommand;
import com.sap.dtr.cmdlinefwk.ICommandLineResponseWriter;
import com.sap.dtr.cmdlinefwk.IWritingCommand;
import com.sap.dtr.console.DTRConsoleApplication;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.deltav.Session;
import com.sap.dtr.console.deltav.SessionManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Base class for all commands.
 */
public abstract class JDavCommand implements Runnable, IWritingCommand, IApplicationAwareCommand {
    private static DateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmssz");
    
    protected ICommandLineResponseWriter writer = null;
    
    // charset used for URL decoding
    protected String URLDecodingCharset = "UTF8";

    protected DTRConsoleApplication application;

    private Session session; 
    
    public void setWriter(ICommandLineResponseWriter writer) {
        this.writer = writer;
    }
    
    public final void setCommandLineApplication(CommandLineApplication aApplication) {
        // The cast fails with ClassCastException for any application other than
        // DTRConsoleApplication.
        this.application = (DTRConsoleApplication) aApplication;
    }
   
    /**
     * An explicitly set session wins; otherwise the session current at the time of the call is
     * used, so it follows sessions use switches.
     */
    protected final Session getSession() {
        if (session != null) {
            return session;
        }
        
        return SessionManager.getInstance().currentSession();
    }

    final void setSession(Session session) {
        this.session = session;
    }
    protected final Path resolveSessionRelativePath(String path) {
        return getSession().getDirectory().append(path);
    }
   
    /**
     * Implementation of {@link Runnable#run()} method.
     */
    public final void run() {
        try {
            runCommand();
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        
    }
    
    /**
     * Run the command, implemented by subclasses. 
     * 
     * @throws Exception when some condition arises 
     */
    protected abstract void runCommand() throws Exception;
    
    private static int count = 0;
    
    /**
     * Combines a timestamp with a counter that starts at 0 and grows by one on each call, so two
     * calls within one second still differ, ending in _0 and _1.
     */
    public static final String getUniqueSuffix() {
        return df.format(new Date()) + "_" + (count++);
    }

}
