/*
 * Imports a local export file into the repository through the current session. After filename and,
 * optionally, maxSegmentSize are set, runCommand checks that the file exists and hands it to an
 * Importer. It chooses the Importer constructor by whether a segment size was given, and
 * getCommandLineSpec declares the matching option, argument and examples.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.StringOptionSpec;
import com.sap.dtr.console.commands.service.Importer;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.io.UnexpectedEndOfStreamException;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

/**
 * Command handling the <code>import</code> command.
 */
public class Import extends JDavCommand {

    private static Messages importMessages = new Messages("com.sap.dtr.console.commands.importmessages");
    
    private String filename = null;

    /**
     * Stays 0 unless it is set, and 0 selects the importer's default constructor.
     */
    private int maxSegmentSize;
    
    public void setFilename(String filename) {
        this.filename = filename;
    }
        
    public void setMaxSegmentSize(int maxSegmentSize) {
        this.maxSegmentSize = maxSegmentSize;
    }
    
    protected void runCommand() throws IOException, UnexpectedEndOfStreamException, ResponseParsingException {
        File input = new File(filename);
        // A missing file is reported on the writer, and the command returns normally instead of
        // throwing.
        if (!input.exists()) {
            writer.println(MessageFormat.format(importMessages.getString("Import.FileNotFound_Error"), filename));
            return;
        }
       
        // a max segment size of 0 means the importer's default is used
        Importer importer;
        // For example, -s 1024 passes 1024 to the four-argument constructor, while omitting -s
        // leaves 0 and uses the three-argument one.
        if(maxSegmentSize == 0)
            importer = new Importer(getSession(), writer, input);
        else
            importer = new Importer(getSession(), writer, input, maxSegmentSize);
        importer.doImport();
    }
    
    /**
     * Returns the command line spec of the <code>import</code> command.
     * 
     * @return the command line spec
     */
    public static ICommandLineSpec getCommandLineSpec() { 
        SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("import",Import.class);
        commandSpec.setShortDescription(importMessages.getString("Import.CommandShortDescription"));
        
        commandSpec.addOption(new StringOptionSpec("maxSegmentSize","s",false,importMessages.getString("Import.MaxSegmentSize_OptionDescription")));

        commandSpec.addArgument(new ArgumentSpec("filename",true, importMessages.getString("Import.Filename_ArgumentDescription")));
        
        commandSpec.addExample(new ExampleSpec(importMessages.getString("Import.ImportFromFile_ExampleTitle"),
                "import c:/dir/file.exp", 
                MessageFormat.format(importMessages.getString("Import.ImportFromFile_ExampleDescription"),"c:/dir/file.exp")));
        // The second example shows the -s form with 1024 as the segment size, formatted into the
        // localized description together with the file name.
        commandSpec.addExample(new ExampleSpec(importMessages.getString("Import.ImportFromFileWithMaxSegmentSize_ExampleTitle"),
                "import -s 1024 c:/dir/file.exp", 
                MessageFormat.format(importMessages.getString("Import.ImportFromFileWithMaxSegmentSize_ExampleDescription"),"c:/dir/file.exp","1024")));
        return commandSpec;
    }
}
