/*
 * Declares the 'help' command run by HelpCommand: an optional export file, a template choice, one
 * command-name argument, the descriptions and five examples. The examples show three uses: an
 * overview without an argument, the detail of one named command, and a name pattern ending in '*'.
 * The last two examples combine -x with -t to export.
 */
package com.sap.dtr.cmdlinefwk.support.specialcmds;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.support.CommandLineSpecSupport;
import com.sap.dtr.cmdlinefwk.support.StringOptionSpec;

/**
 * The specification of the generic help command. 
 */
public class HelpCommandLineSpec extends CommandLineSpecSupport {

	public HelpCommandLineSpec() {
		super("help", HelpCommand.class);
		
		// This is the export path; per its description, the default template leaves the index and
		// hyperlink fields to be refreshed by hand after export.
		addOption(new StringOptionSpec(
				"export", 
				"x", 
				false, 
				"File to which the help should be exported.\r\n"+
				"If the 'msword2003' template is used the index " +
				"and all hyperlink fields in the generated document have to be refreshed manually."));
		
		// Used together with -x, as in the last example; the description lists three accepted
		// names, and the first of them is the default.
		addOption(new StringOptionSpec(
				"template", 
				"t", 
				false, 
				"Decides which template is used for exporting the help.\r\n"+
				"By default the 'msword2003' template is used to create an xml file that can be opened with MS Word 2003.\r\n"+
				"Currently the following templates are available: msword2003, html, wiki"));
		
		addArgument(new ArgumentSpec("commandName", false, "help for this command will be provided"));
		
		setShortDescription("Provides help for commands.");
		setDescription("Provides help for commands.");
		
		addExample(new ExampleSpec(
				"Show command overview", 
				"help", 
				"Shows a list with all defined commands and a " +
				"short description of each command."));
		addExample(new ExampleSpec(
				"Show command syntax", 
				"help spool", 
				"Shows the syntax and detailed description for the spool command."));
		addExample(new ExampleSpec(
				"Search command", 
				"help ch*", 
				"Shows a list with all defined commands that start " +
				"with 'ch'. For each of these commands the short " +
				"description is shown."));	
		addExample(new ExampleSpec(
				"Export help as Word document", 
				"help -x c:/manual.doc", 
				"Exports the help as MS Word 2003 document (XML format) "+
				"into the file \"c:/manual.doc\"."));
		addExample(new ExampleSpec(
				"Export help as html", 
				"help -x c:/html/manual.html -t html", 
				"Exports the help as HMTL document into the file \"c:/html/manual.html\". "+
				"The static content that is needed (e.g. images) is copied into \"c:/html/\"."));
	}

}
