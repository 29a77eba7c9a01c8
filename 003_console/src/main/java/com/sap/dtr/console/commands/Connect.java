/*
 * Implements the connect command, which turns a host:port repository value, an optional user,
 * password and session id into a new Session over a Connection and registers it with the
 * SessionManager singleton. The setters take the option and argument values whose names match
 * those declared in getCommandLineSpec, and runCommand then checks and completes them. A missing
 * user or password is taken from the current session, and a missing session id falls back to the
 * host name.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.BooleanOptionSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.StringOptionSpec;
import com.sap.dtr.console.deltav.Connection;
import com.sap.dtr.console.deltav.Session;
import com.sap.dtr.console.deltav.SessionManager;

import java.text.MessageFormat;

public class Connect extends JDavCommand {
    
    /**
     * Bundle holding every user-facing text and exception message below; placeholders are filled
     * with MessageFormat.
     */
    private static Messages connectMessages = new Messages("com.sap.dtr.console.commands.connectmessages");
    
    private String host;
    private String port;
    
    private String user;
    private String pass;
    private String sessionID;
    
    private boolean https;
    
    /**
     * Defaults to true, so a new session becomes the current one unless setActive(false) is
     * called.
     */
    private boolean active = true;
    
    /**
     * Splits at the first colon, so "dtr9000:9000" gives host "dtr9000" and port "9000". A null
     * value or one without a colon leaves host and port unset, and runCommand then reports a
     * missing port.
     */
    public void setRepository(String repository) {
        if(repository!=null) {
            int colonPos = repository.indexOf(":");
            if(colonPos!=-1) {
                host = repository.substring(0, colonPos);
                port = repository.substring(colonPos+1);
            }
        }
    }
    
    public void setPass(String pass) {
        this.pass = pass;
    }
    
    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }
    
    public void setUser(String user) {
        this.user = user;
    }
    
    public void setActive(boolean active) {
        this.active = active;
    }
    
    public void setHttps(boolean https) {
        this.https = https;
    }
    
    public void runCommand() throws Exception {
        // Without an explicit id the session is named after the host, so the first example gets
        // the id "dtr9000".
        if(sessionID==null)
            sessionID = host;
        
        if(port==null)
            throw new CommandLineException(connectMessages.getString("Connect.PortNotSpecified_Exception"));
        
        int p;
        try {
            // Non-numeric text such as "90a0" becomes a CommandLineException that quotes the port
            // text as given.
            p = Integer.parseInt(port);
        } catch (NumberFormatException e) {
            throw new CommandLineException(MessageFormat.format(connectMessages.getString("Connect.InvalidPort_Exception"), port));
        }
        
        SessionManager sessionManager = SessionManager.getInstance();
        
        // User and password are checked separately. Either can be inherited from the current
        // session, and with no current session the message names the missing value.
        if(user == null) {
            if(!sessionManager.hasCurrent())
                throw new CommandLineException(MessageFormat.format(connectMessages.getString("Connect.NoCurrentSessionException"),"user"));
            user = sessionManager.currentUser();
        }
        
        if(pass == null) {
            if(!sessionManager.hasCurrent())
                throw new CommandLineException(MessageFormat.format(connectMessages.getString("Connect.NoCurrentSessionException"),"password"));
            pass = sessionManager.currentSession().getPassword();
        }
        
        
        // The session is built and registered before its validity is checked, so an invalid
        // session is still added and only produces a warning.
        Connection c = new Connection(host, p, https);
        Session s = new Session(sessionID, c, user, pass);
        
        writer.println(MessageFormat.format(connectMessages.getString("Connect.CreatedSession"), sessionID));
        
        // addAsCurrent also makes the new session the current one, while add only registers it.
        if(active)
            SessionManager.getInstance().addAsCurrent(s);
        else
            SessionManager.getInstance().add(s);
        
        if(!s.valid())
            writer.println(connectMessages.getString("Connect.InvalidSession_Warning"));
        
        
    }
    
    
    /**
     * Declares the command name, help texts and syntax. repository is the only required argument
     * and is followed by the optional user, pass and sessionID arguments; -sessionID/-id and
     * -https/-s are optional options.
     */
    public static ICommandLineSpec getCommandLineSpec() {
        SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("connect", Connect.class);
        
        commandSpec.setShortDescription(connectMessages.getString("Connect.CommandShortDesciption"));
        commandSpec.setDescription(MessageFormat.format(connectMessages.getString("Connect.CommandDescription"), "logon"));
        commandSpec.addOption(new StringOptionSpec("sessionID", "id", false, connectMessages.getString("Connect.SessionID_OptionDescription")));
        commandSpec.addOption(new BooleanOptionSpec("https", "s", false, connectMessages.getString("Connect.Https_OptionDescription")));
        commandSpec.addArgument(new ArgumentSpec("repository", true, connectMessages.getString("Connect.Repository_ArgumentDescription")));
        commandSpec.addArgument(new ArgumentSpec("user", false, connectMessages.getString("Connect.User_ArgumentDescription")));
        commandSpec.addArgument(new ArgumentSpec("pass", false, connectMessages.getString("Connect.Password_ArgumentDescription")));
        commandSpec.addArgument(new ArgumentSpec("sessionID", false, MessageFormat.format(connectMessages.getString("Connect.SessionID_ArgumentDescription"),"sessionID")));
        
        // The example's description placeholders are filled with the same host, port, user and
        // password as the example command line.
        commandSpec.addExample(
                new ExampleSpec(connectMessages.getString("Connect.ConnectToDTR_ExampleTitle"), 
                        "connect dtr9000:9000 administrator password",
                        MessageFormat.format(connectMessages.getString("Connect.ConnectToDTR_ExampleDescription"), "dtr9000", "9000", "administrator", "password")));

        commandSpec.addExample(
                new ExampleSpec(connectMessages.getString("Connect.ConnectToDTR2_ExampleTitle"), 
                        "connect -sessionID testDTR dtr9000:9000 administrator password",
                        MessageFormat.format(connectMessages.getString("Connect.ConnectToDTR2_ExampleDescription"), "dtr9000", "9000", "administrator", "password","testDTR")));
        
        return commandSpec;
    }
    
    
    
    
}
