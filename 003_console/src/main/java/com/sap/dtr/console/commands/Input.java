/*
 * Reads text typed at the console up to a terminator line and stores it as a plain-text resource.
 * runCommand first collects the lines into a buffer. It then builds a PutTemplate, in
 * checkout-in-place mode when the cip flag is set, and uploads the bytes to the resource resolved
 * against the session. A returned activity path is kept in act, which getAct exposes and the spec
 * registers as an updated variable.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.BooleanOptionSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.StringOptionSpec;
import com.sap.dtr.cmdlinefwk.support.io.ConsoleCommandLineTextReader;
import com.sap.dtr.console.CheckinConflictsException;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.util.PutTemplate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.MessageFormat;

public class Input extends JDavCommand {
    
   
    private static Messages inputMessages = new Messages("com.sap.dtr.console.commands.inputmessages");
    private String resource = null;
    /**
     * The default empty terminator means the first empty line ends the input.
     */
    private String terminator = "";
    private ConsoleCommandLineTextReader input = new ConsoleCommandLineTextReader();
    /**
     * Set by -c; it chooses PutTemplate.createWithCheckoutInPlace instead of PutTemplate.create.
     */
    private boolean cip = false;

    /**
     * Stays null unless the put returns an activity path.
     */
    private String act = null;
    
    
    public void runCommand() throws IOException, ResponseParsingException {
        writer.println(MessageFormat.format(inputMessages.getString("Input.TypeYourInput"),terminator));
        StringBuffer content = new StringBuffer();
        
        try {
            while (true) {
                String line = input.readLine();
                // Reaching end of input before the terminator aborts the command with a message,
                // so nothing is uploaded.
                if (line == null) {
                    writer.println(inputMessages.getString("Input.UnexpectedEndOfFile_Error"));
                    return;
                }
                if (line.equals(terminator))
                    break;
                
                // Each line gets a CR LF ending, so the lines a and b followed by the terminator
                // give a, CR, LF, b, CR, LF: six characters.
                content.append(line + "\r\n");
            }
        } catch(CommandLineException ex) {
            writer.println(ex.toString());
            return;
        }

        try {
            PutTemplate putTemplate;
            
            if(cip)
                putTemplate = PutTemplate.createWithCheckoutInPlace(getSession(),writer);
            else
                putTemplate = PutTemplate.create(getSession(),writer);
            
            // Relative resource names are resolved against the session here, only after the input
            // has been read.
            Path p = getSession().createAbsolutePath(new Path(resource));
			byte[] contentBytes = content.toString().getBytes();
			// The length passed is the byte count from getBytes, which can differ from the
			// character count for non-ASCII text.
			Path activity = putTemplate.putFile(p,new ByteArrayInputStream(contentBytes), contentBytes.length, "text/plain");
			if(activity != null)
			    act = activity.toString();
        } catch (CheckinConflictsException e) {
            // Conflicts are wrapped rather than printed, so the command fails instead of returning
            // normally.
            throw new CheckinFailedException(e);
        }
    }
    
    public void setResource(String resource) {
        this.resource = resource;
    }
    
    public void setTerminator(String terminator) {
        this.terminator = terminator;
    }
    
    public void setCip(boolean cip) {
        this.cip = cip;
    }
    
    public String getAct() {
        return act;
    }
    
     
    /**
     * Returns the command line spec of the <code>input</code> command.
     * 
     * @return the command line spec
     */    
    public static ICommandLineSpec getCommandLineSpec() { 
        SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("input",Input.class);
        commandSpec.setShortDescription(inputMessages.getString("Input.CommandShortDescription"));
        commandSpec.setDescription(inputMessages.getString("Input.CommandDescription"));
        commandSpec.addOption(new StringOptionSpec("terminator","t",false,inputMessages.getString("Input.Terminator_OptionDescription")));
        commandSpec.addOption(new BooleanOptionSpec("cip","c",false,inputMessages.getString("Input.CheckoutInPlace_OptionDescription")));
        commandSpec.addArgument(new ArgumentSpec("resource",true,inputMessages.getString("Input.Resource_ArgumentDescription")));
        // The act variable matches the getAct getter; the first example passes it on as checkin
        // $act.
        commandSpec.updatesVariable("act");
        
        commandSpec.addExample(new ExampleSpec(inputMessages.getString("Input.PutVersionedFile_ExampleTitle"),
                "checkout /ws/dir/wsp/dir/a.txt\ninput $wr\ncheckin $act", 
                MessageFormat.format(inputMessages.getString("Input.PutVersionedFile_ExampleDescription"),
                        "/ws/dir/wsp/dir/a.txt", "$act", "input", "$wr")));
        
        commandSpec.addExample(new ExampleSpec(inputMessages.getString("Input.PutVersionedFileCip_ExampleTitle"),
                "input -cip /ws/dir/wsp/dir/a.txt", 
                MessageFormat.format(inputMessages.getString("Input.PutVersionedFileCip_ExampleDescription"),
                        "/ws/dir/wsp/dir/a.txt")));
        
        commandSpec.addExample(new ExampleSpec(inputMessages.getString("Input.PutNonVersionedFile_ExampleTitle"),
                "input /ws/dir/a.txt", 
                MessageFormat.format(inputMessages.getString("Input.PutNonVersionedFile_ExampleDescription"),
                        "/ws/dir/a.txt")));
        
        commandSpec.addExample(new ExampleSpec(inputMessages.getString("Input.PutNonVersionedFileWithTerminator_ExampleTitle"),
                "input -t END /ws/dir/a.txt", 
                MessageFormat.format(inputMessages.getString("Input.PutNonVersionedFileWithTerminator_ExampleDescription"),
                        "END")));
        return commandSpec;
    }

}
