/*
 * Integrates one or more sources, such as activities or propagation lists, into a target path. It
 * can run in another session, at a given date or as a test. runCommand falls back to the current
 * session as target and calls integrate for each source in order. When the target session differs,
 * integrate first moves the source across by running export, sessions use, import and sessions use
 * again through the application, then sends an IntegrateRequest on the target session. Conflicts
 * from 207 responses are accumulated in confs across all sources and read back through
 * getConflicts and getAllConflicts.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.BooleanOptionSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.StringOptionSpec;
import com.sap.dtr.console.FailOnAllResponsesAdapter;
import com.sap.dtr.console.Resource;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.commands.options.IntegratePolicyOptionSpec;
import com.sap.dtr.console.deltav.IntegrateRequest;
import com.sap.dtr.console.deltav.MultiStatusResponse;
import com.sap.dtr.console.deltav.NoContentResponse;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.deltav.Session;
import com.sap.dtr.console.deltav.SessionManager;
import com.sap.dtr.console.formatters.ResourcePropertiesTableModel;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Command handling the <code>integrate</code> command.
 * 
 * Supports integration into another repository by an optional target session,
 * replication integration by an optional date and test integration.
 */
public class Integrate extends JDavCommand {
    private static Messages integrateMessages = new Messages("com.sap.dtr.console.commands.integratemessages");

    /**
     * One entry per source argument; runCommand integrates them one by one.
     */
    private String[] sources;

    private String policy = null;

    /**
     * Target path, passed unchanged to every request and used in the success messages.
     */
    private String target;
    
    /**
     * Null until setTargetSessionID is called; runCommand replaces null with the current session.
     */
    private Session targetSession;
    
    /**
     * Raw date text, parsed anew for each source with the pattern dd.MM.yyyy HH:mm:ss z.
     */
    private String dateStr;
    
    /**
     * Conflicting resources collected over all sources of one run; reset to null at the start of
     * runCommand.
     */
    private Resource[] confs;
    
    private boolean testintegrate = false;

    public void setPolicy(String policy) {
        this.policy = policy;
    }

    public void setSource(String[] sources) {
        this.sources = sources;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    // for cross-repository integration
    public void setTargetSessionID(String targetSessionID) {
        // The lookup happens when the option is applied, not when the command runs.
        this.targetSession = SessionManager.getInstance().getSession(targetSessionID);
    }
    
    // for replication integration
    public void setDate(String date) {
        this.dateStr = date;
        
    }

    // for test integration
    public void setTestintegrate(boolean testintegrate) {
        this.testintegrate = testintegrate;
        
    }
    
    protected void runCommand() throws IOException, ResponseParsingException {
        // Clears conflicts from any earlier run of this instance, so the accumulated list reflects
        // only this one.
        confs = null;
        
        // use current session if nothing is set
        if (targetSession == null) {
            targetSession = getSession();
        }
        
        for (int i = 0; i < sources.length; i++) {
            integrate(sources[i]);
        }
    }

    private void integrate(final String source) throws IOException {
        // transport the source into the target session via export/import if the sessions differ
        
        if (!targetSession.equals(getSession())) {
            // The current session ID is saved before switching, so the console can be switched
            // back after the import.
            String oldSessionID = getSession().getID();
            // A timestamped temporary .exp file carries the export from one session to the other.
            File f = File.createTempFile("DTRConsoleTmp_"+System.currentTimeMillis(),".exp");

            // Export must run while the source session is still current; the switch to the target
            // session comes only afterwards.
            application.runCommand("export "+source +" "+f.getAbsolutePath());

            application.runCommand("sessions use "+ targetSession.getID());
            application.runCommand("import "+f.getAbsolutePath());
           
            // reset to original session
            application.runCommand("sessions use "+ oldSessionID);
        }
        
        try {
            // optional date for replication integration
            Date date =  dateStr != null ? new SimpleDateFormat("dd.MM.yyyy HH:mm:ss z").parse(dateStr) : null;
            
            // The request always goes to targetSession, which equals the current session unless
            // -tsess was given.
            IntegrateRequest integrate = new IntegrateRequest(targetSession, new Path(source), new Path(target), policy, date, testintegrate);

            integrate.execute(new FailOnAllResponsesAdapter() {
                public void process_204_NoContent(NoContentResponse response) {
                    // A 204 reply only prints a success message, in its test-integration variant
                    // when testintegrate is set.
                    if (testintegrate)
                        writer.println(MessageFormat.format(integrateMessages.getString("Integrate.IntegratedInto_TestIntegrate"), source, target));
                    else
                        writer.println(MessageFormat.format(integrateMessages.getString("Integrate.IntegratedInto"), source, target));
                }
    
                public void process_207_MultiStatus(MultiStatusResponse response) {
                    // Keeps conflicts from earlier sources so they can be merged with this
                    // response's resources.
                    Resource[] earlier = confs != null ? confs : new Resource[0];
                    confs = response.getResources();
    
                    // The count and table printed here cover only this response, not the merged
                    // list.
                    if (confs.length > 0) {
                        if (testintegrate)
                            writer.println(MessageFormat.format(integrateMessages.getString("Integrate.IntegrateResultedInCollisions_TestIntegrate"), source, target, new Integer(confs.length)));
                        else
                            writer.println(MessageFormat.format(integrateMessages.getString("Integrate.IntegrateResultedInCollisions"), new Integer(confs.length)));
                        writer.print(new ResourcePropertiesTableModel(confs));
                    }
                    // Earlier conflicts come first, then the new ones; for example, 2 from the
                    // first source and 3 from the second give a list of 5.
                    Resource[] all = new Resource[earlier.length + confs.length];
                    System.arraycopy(earlier, 0, all, 0, earlier.length);
                    System.arraycopy(confs, 0, all, earlier.length, confs.length);
                    confs = all;
                }
    
            });
        }
        catch (ParseException e1) {
            throw new CommandLineException(MessageFormat.format(integrateMessages.getString("Integrate.InvalidDateOption_Exception"), "date", "dd.MM.yyyy HH:mm:ss z"),e1);
        }
    }
    
    /**
     * Joins the conflict paths with commas and no spaces, so /a and /b give /a,/b; with no
     * conflicts the result is the empty string.
     */
    public String getConflicts() {
        StringBuffer confPaths = new StringBuffer();
        
        for(int i=0; confs != null && i<confs.length; i++) {
            if(i>0)
                confPaths.append(",");
            confPaths.append(confs[i].getPath().toString());
        }
        
        return confPaths.toString();
    }
    
    /**
     * Same paths as getConflicts but as an array, which is empty rather than null when there were
     * no conflicts.
     */
    public String[] getAllConflicts() {
        String[] confPaths = new String[confs != null ? confs.length : 0];
        
        for(int i=0; confs != null && i<confs.length; i++) {
            confPaths[i] = confs[i].getPath().toString();
        }
        
        return confPaths;
    }

    /**
     * Returns the command line spec of the <code>integrate</code> command.
     * 
     * @return the command line spec
     */
    public static ICommandLineSpec getCommandLineSpec() { 
        // The command can be called as integrate or by its short name int, which the examples use.
        SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("integrate","int",Integrate.class);
        
        commandSpec.setShortDescription(integrateMessages.getString("Integrate.CommandShortDescription"));
                
        commandSpec.addOption(new IntegratePolicyOptionSpec(false, MessageFormat.format(integrateMessages.getString("Integrate.Integratepolicy_OptionDescription"),"keep")));
        // date option for replication integration 
        commandSpec.addOption(new StringOptionSpec("date","d",false, MessageFormat.format(integrateMessages.getString("Integrate.Date_OptionDescription"),"dd.MM.yyyy HH:mm:ss z")));
        // option for providing other session for target
        commandSpec.addOption(new StringOptionSpec("targetSessionID","tsess", false, integrateMessages.getString("Integrate.TargetSessionId_OptionDescription")));
        // test integration
        commandSpec.addOption(new BooleanOptionSpec("testintegrate","testint",false, integrateMessages.getString("Integrate.Testintegrate_OptionDescription")));

        commandSpec.addArgument(new ArgumentSpec("source",true, integrateMessages.getString("Integrate.Source_ArgumentDescription")));
        commandSpec.addArgument(new ArgumentSpec("target",true, integrateMessages.getString("Integrate.Target_ArgumentDescription")));
        // Declares that the command updates the conflicts variable, whose name matches
        // getConflicts.
        commandSpec.updatesVariable("conflicts");
        
        commandSpec.addExample(new ExampleSpec(integrateMessages.getString("Integrate.IntegrateActivity_ExampleTitle"), 
                "int /act/myActivity /ws/dir/wsp", 
                MessageFormat.format(integrateMessages.getString("Integrate.IntegrateActivity_ExampleDescription"),
                        "/act/myActivity", "/ws/dir/wsp", "keep-workspace-version" )));
        
        commandSpec.addExample(new ExampleSpec(integrateMessages.getString("Integrate.ForceIntegratePropagationList_ExampleTitle"),
                "int -p force /prop/myPropList /ws/dir/wsp",
                MessageFormat.format(integrateMessages.getString("Integrate.ForceIntegratePropagationList_ExampleDescription"),
                        "/prop/myPropList", "/ws/dir/wsp", "force-integrate" )));
        
        commandSpec.addExample(new ExampleSpec(integrateMessages.getString("Integrate.IntegrateActivityIntoAnotherRepository_ExampleTitle"), 
                "int -tsess dtr2 /act/myActivity /ws/dir/wsp", 
                MessageFormat.format(integrateMessages.getString("Integrate.IntegrateActivityIntoAnotherRepository_ExampleDescription"),
                        "/act/myActivity", "/ws/dir/wsp", "dtr2", "keep-workspace-version" )));
        commandSpec.addExample(new ExampleSpec(integrateMessages.getString("Integrate.ReplicationIntegration_ExampleTitle"), 
                "int -d \"01.12.2005 23:12:10 z\" /act/myActivity /ws/dir/wsp", 
                MessageFormat.format(integrateMessages.getString("Integrate.ReplicationIntegration_ExampleDescription"),
                        "/act/myActivity", "/ws/dir/wsp", "01.12.2005 23:12:10 z", "keep-workspace-version" )));
        
        commandSpec.addExample(new ExampleSpec(integrateMessages.getString("Integrate.IntegrateTest_ExampleTitle"),
                "int -testint /act/myActivity /ws/dir/wsp", 
                MessageFormat.format(integrateMessages.getString("Integrate.IntegrateTest_ExampleDescription"),
                        "/act/myActivity", "/ws/dir/wsp" )));
        return commandSpec;
    }



}
