package com.sap.dtr.cmdlinefwk.support.specialcmds;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.ArrayVariable;
import com.sap.dtr.cmdlinefwk.CommandLineApplication;
import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.IApplicationAwareCommand;
import com.sap.dtr.cmdlinefwk.ICommandLineParser;
import com.sap.dtr.cmdlinefwk.ICommandLineResponseWriter;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.IWritingCommand;
import com.sap.dtr.cmdlinefwk.OptionSpec;
import com.sap.dtr.cmdlinefwk.Variable;
import com.sap.dtr.cmdlinefwk.VariablesStorage;
import com.sap.dtr.cmdlinefwk.support.io.ModifiableTableModel;
import com.sap.dtr.cmdlinefwk.util.PackageUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class implements the help command of the command line environment.
 * 
 * Listing Commands
 * ----------------
 * 
 * If you invoke the command without any parameters a terse list of the commands along with
 * a short description is returned.
 * 
 * <SAMPLE>
 * help
 * </SAMPLE>
 * 
 * You may also provide an argument following the help command. This argument is a (globbing) expression
 * which is applied to the command names you wish to get help for. E.g. you can provide an regular expression
 * builded from letters and the asterisk (*). If the asterisk is seen it is converted into the regular
 * expression <code>.*</code>.
 * 
 * <SAMPLE>
 * help val*
 * </SAMPLE>
 * 
 * If no matching command is found, a corresponding message is printed.
 * 
 * Command Help
 * ------------
 * 
 * You may obtain usage information for a command by specifying its name. If no command with this
 * name exists, the name is used as prefix to list the matching commands.
 * 
 * This usage information contains information about:
 * - An optional shortdescription (one sentence)
 * - The descriptions for all options and arguments of the command (if any)
 * - Whether the command expects zero or more occurrences of arbitrary arguments or not
 * - The output variables of the command (if any)
 * - A more elaborate description (up to several paragraphs) of the command
 * - Examples on how to use this command (if any)
 * 
 * Export Help
 * -----------
 * 
 * You may also export the help of all commands to a file using a template. The static content of the
 * template is copied to the directory of this file.
 * 
 */
public class HelpCommand implements Runnable, IWritingCommand, IApplicationAwareCommand
{
    //================================================================================
    //
    // PRIVATE CONSTANTS
    //

    /**
     * The date format we use when exporting the date.
     */
    private static final String ISO_8601_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * UTC time zone.
     */
    private static final TimeZone utcTimeZone = TimeZone.getTimeZone("GMT");

    //================================================================================
    //
    // PRIVATE DATA MEMBERS
    //

    /**
     * The application for which help is requested. The command line spec of the application contains
     * the specs of all commands for which help is required.
     */
    private CommandLineApplication clApp;

    /**
     * The command for which the usage should be displayed.
     */
    private String commandName;

    /**
     * This regular expression is used to limit the list of commands.
     */
    private String regexp;

    /**
     * If this variable is null the help is printed to the output. Otherwise the help is exported to the specified file.
     */
    private File exportFile;

    /**
     * Sometimes we need to write output to a file. This stream is used for this purpose.
     */
    private FileOutputStream exportOut;
    
    /**
     * The response pressource where we write the output to.
     */
    private ICommandLineResponseWriter writer;
    
    /**
     * The type of the output. e.g. the template of the generated document. This template must have the same name as one of the subdirectories of helptemplates. Default is msword2003.
     */
    private String template = "msword2003";
    
    /**
     * The width of one page.
     */
    private int PAGE_WIDTH = 80;

    /**
     * The below files can be used as templates for the help. These templates correspond to the specified type of the output.
     */
    private final String TEMPLATES = "helptemplates";

    /**
     * These files are static files which are copied without any changes to the help dir. They are needed for example beause of images used in the other files.
     */
    private final String STATICCONTENT = "staticcontent";
 
    /**
     * This is the start of the help file.
     * parameters: TITLE  AUTHOR  DATE (ISO 8601)  APPLICATION_TITLE
     *             Constant parameters: none
     */
    private final String DOCUMENT_START = "document-start.tmp";

    /**
     * This is the end of the help file.
     * parameters: none
     * Constant parameters: none
     */
    private final String DOCUMENT_END = "document-end.tmp";

    /**
     * This template corresponds to a command name in the table of all commands.
     * parameters: COMMAND NAME
     * Constant parameters: none
     */
    private final String COMMAND_INDEX = "command-index-row.tmp";

    /**
     * This is written at the start of the table of all commands.
     * parameters: none
     * Constant parameters: none
     */
    private final String INDEX_START = "index-start.tmp";

    /**
     * This ends the index table.
     * parameters: none
     * Constant parameters: none
     */
    private final String INDEX_END = "index-end.tmp";
    
    /**
     * This is the start of the command section. Here the application is described.
     * parameters: COMMANDLINEAPPNAME  DESCRIPTION
     * Constant parameters: none
     */
    private final String COMMAND_OVERVIEW_START = "command-overview-start.tmp";

    /**
     * This is the current command in the list of all command descriptions.
     * parameters: COMMAND NAME  DESCRIPTION
     * Constant parameters: none
     */
    private final String COMMAND_OVERVIEW_ROW = "command-overview-row.tmp";

    /**
     * This ends the section describing all commands.
     * parameters: none
     * Constant parameters: none
     */
    private final String COMMAND_OVERVIEW_END = "command-overview-end.tmp";

    /**
     * This template describes the current command and must be always the first in the section for one command. It is repeated for all other commands.
     * parameters: COMMAND NAME
     * Constant parameters: none
     */
    private final String COMMAND_START = "command-start.tmp";

    /**
     * The beginning of an section like "Examples".
     * parameters: SUB_SECTION_TITLE
     * Constant parameters: none
     */
    private final String SECTION_START = "sub-section-start.tmp";

    /**
     * The end of an section like "Examples".
     * parameters: none
     * Constant parameters: none
     */
    private final String SECTION_END = "sub-section-end.tmp";

    /**
     * The start of the table with the syntax, options, arguments and variables.
     * parameters: none
     * Constant parameters: none
     */
    private final String TABLE_START = "table-start.tmp";
    
    /**
     * The end of the table with the syntax, options, arguments and variables.
     * parameters: none
     * Constant parameters: none
     */
    private final String TABLE_END = "table-end.tmp";
    
    /**
     * A row with the syntax description of the current command.
     * parameters: SYNTAX
     * Constant parameters: none
     */
    private final String TABLE_SYNTAX_ROW = "syntax-table-row.tmp";
    
    /**
     * The title of a section in the table with the syntax, options, arguments and variables.
     * parameters: TABLE SECTION TITLE
     * Constant parameters: none
     */
    private final String TABLE_SECTION = "table-section.tmp";
    
    /**
     * A row with the name and description of an option or an argument.
     * parameters: PARAMETER_NAME DESCRIPTION
     * Constant parameters: none
     */
    private final String TABLE_ARG_ROW = "param-table-row.tmp";
    
    /**
     * A row with the name and description of an option or an argument.
     * parameters: OPTION_NAME DESCRIPTION
     * Constant parameters: none
     */
    private final String TABLE_OPTION_ROW = "param-table-row.tmp";

    /**
     * A row with the name and description of an variable.
     * parameters: VARIABLE_NAME DESCRIPTION
     * Constant parameters: none
     */
    private final String TABLE_OUTPUTVARIABLES_ROW = "param-table-row.tmp";

    /**
     * A row with a name/value pair in the table with the syntax, options, arguments, variables and the short description.
     * parameters: NAME VALUE
     * Constant parameters: none
     */
    private final String TABLE_SHORTDESCRIPTION = "name-value-row.tmp";

    /**
     * A row with an empty line.
     * parameters: none
     * Constant parameters: none
     */
    private final String TABLE_EMPTY_ROW = "empty-row.tmp";

    /**
     * The beginning of a subsection like an example.
     * parameters: SUB_SECTION_TITLE
     * Constant parameters: none
     */
    private final String SUB_SECTION_START = "sub-section2-start.tmp";

    /**
     * The end of a subsection like an example.
     * parameters: none
     * Constant parameters: none
     */
    private final String SUB_SECTION_END = "sub-section-end.tmp";

    /**
     * A text like the description of a command.
     * parameters: TEXT
     * Constant parameters: none
     */
    private final String TEXT = "text.tmp";

    /**
     * One command of an example.
     * parameters: TEXT
     * Constant parameters: none
     */
    private final String ITALIC_TEXT = "italic-text.tmp";

    /**
     * An empty line.
     * parameters: none
     * Constant parameters: none
     */
    private final String EMPTY_LINE = "empty-line.tmp";
    
    //================================================================================
    //
    // NAMES FOR PARAMETERS IN TEMPLATES
    //
    
    /**
     * title.
     * See DOCUMENT_START.
     */
    private final String TITLE = "title";
    
    /**
     * author.
     * See DOCUMENT_START.
     */
    private final String AUTHOR = "author";
    
    /**
     * The current date in the format yyyy-MM-dd'T'HH:mm:ss'Z'.
     * See DOCUMENT_START.
     */
    private final String DATE = "date";
    
    /**
     * The title of the current command line application.
     * See DOCUMENT_START, COMMAND_OVERVIEW_START.
     */
    private final String APPLICATION_TITLE = "application-title";
    
    /**
     * The long application description of the current command line application.
     * See COMMAND_OVERVIEW_START.
     */
    private final String APPLICATION_DESCRIPTION = "application-description";
    
    /**
     * The name of a specific command.
     * See COMMAND_INDEX.
     */
    private final String COMMAND_NAME = "command";
    
    /**
     * The description of a specific command.
     * See COMMAND_OVERVIEW_ROW.
     */
    private final String DESCRIPTION = "description";
    
    /**
     * The SECTION TITLE of a section like "Examples".
     * See SECTION_START, SUB_SECTION_START.
     */
    private final String SECTION_TITLE = "sub-section-title";
    
    /**
     * A text like the description of a command.
     * See TEXT.
     */
    private final String TXT = "text";
    
    /**
     * The TABLE SECTION TITLE of a section in the table with the syntax, options, arguments and variables like "Options".
     * See TABLE_SECTION.
     */
    private final String TABLE_SECTION_TITLE = "table-section-title";
    
    /**
     * The syntax description of a specific command.
     * See TABLE_SYNTAX_ROW
     */
    private final String SYNTAX = "syntax";
    
    /**
     * One specific option.
     * See TABLE_OPTION_ROW.
     */
    private final String OPTION_NAME = "param";
    
    /**
     * The description of a specific option.
     * See TABLE_OPTION_ROW.
     */
    private final String OPTION_DESCRIPTION = "param-description";
    
    /**
     * One specific argument.
     * See TABLE_ARG_ROW.
     */
    private final String ARG_NAME = "param";
    
    /**
     * The description of a specific argument.
     * See TABLE_ARG_ROW.
     */
    private final String ARG_DESCRIPTION = "param-description";

    /**
     * One specific variable.
     * See TABLE_OUTPUTVARIABLES_ROW.
     */
    private final String OUTPUTVARIABLE_NAME = "param";

    /**
     * The description of a specific variable.
     * See TABLE_OUTPUTVARIABLES_ROW.
     */
    private final String OUTPUTVARIABLE_DESCRIPTION = "param-description";

    /**
     * The name of a name/value pair in the table with the syntax, options, arguments, variables and the short description.
     * See TABLE_SHORTDESCRIPTION.
     */
    private final String SHORTDESCRIPTION_TITLE = "row-name";

    /**
     * The value of a name/value pair in the table with the syntax, options, arguments, variables and the short description.
     * See TABLE_SHORTDESCRIPTION.
     */
    private final String SHORTDESCRIPTION = "row-value";

    //================================================================================
    //
    // MUTATORS
    //
    
    /**
     * Set the command name and globbing pattern.
     * 
     * @param name Must not be null.
     */
    public void setCommandName(String name)
    {
        if (name.indexOf('*') == -1) {
            commandName = name;
        }
        else {
            // Only '*' is rewritten; other regex metacharacters pass through unchanged. "val*"
            // becomes "val.*", and commandName stays null, so the overview is printed.
            regexp = name.replaceAll("\\*", ".*");
        }
    }
    
    /**
     * The template name to use.
     * 
     * @param template Must not be null.
     */
    public void setTemplate(String template)
    {
        // The name picks the resource directory under helptemplates and also decides wiki or XML
        // escaping of placeholder values.
        this.template = template;
    }
    
    /**
     * If this property is set the help is exported to the specified file.
     * 
     * @param exportFileName Must not be null.
     */
    public void setExport(String exportFileName)
    {
        // Any non-null export file switches run() to export mode, which covers every non-hidden
        // command.
        exportFile = new File(exportFileName);
    }

    /**
     * The application which contains the commands we need the help for.
     *  
     * @param application
     */
    public void setCommandLineApplication(CommandLineApplication application)
    {
        this.clApp = application;
    }
    
    //================================================================================
    //
    // METHODS
    //
    
    /**
     * Show the help.
     */
    public void run()
    {
        // An unknown exact name falls back to a prefix search: "val" becomes the pattern "val.*"
        // and the overview is shown. After this, commandName is non-null only when a spec exists
        // for it.
        if (commandName != null && clApp.getCommandLineSpec(commandName) == null) {
            regexp = commandName + ".*";
            commandName = null;
        }
    	if (exportFile != null) {
    	    // The template directory is looked up before the export file is opened, so an unknown
    	    // template fails without creating or truncating any file.
    	    if (getClass().getResourceAsStream(TEMPLATES + "/" + template + "/") == null)  {
    	        throw new CommandLineException("Help could not be exported. The specified template \""+template+"\" is not known.");
    	    }
    	    // The application title is passed both as the title and as the author.
    	    exportStartDocument(clApp.getTitle(), clApp.getDescription(), clApp.getTitle());
    	    exportCommands();
    	    exportEndDocument();
    	    copyStaticContent();
    	    writer.println("Exported the help" + (commandName != null ? " for the command \"" + commandName + "\"" : " ") + "to the file \"" + exportFile.toString() + "\".");
    	}
    	else if (commandName != null) {
    	    // Reached only when the name resolved to a spec, because run() turns unknown names
    	    // into a pattern first.
    	    printCommandHelp();
    	}
    	else {
    	    printCommandsOverview();
    	}
    }

    /**
     * Print a terse overview of the available commands.
     */
	private void printCommandsOverview()
	{
	    ICommandLineSpec specs[] = getCommandLineSpecs();
	    if (specs.length == 0) {
	        // Turning ".*" back into "*" shows the pattern as the user typed it: "val.*" prints as
	        // "val*", and a prefix from run() such as "foo.*" prints as "foo*".
	        writer.println("No commands found for '" + regexp.replaceAll("\\.\\*", "*") + "'.");
	        return;
	    }
	    if (clApp.getTitle() != null) writer.println(clApp.getTitle()+" Help");
	    else writer.println("Help");
	    writer.println();
	    if (clApp.getDescription() != null) {
	        writer.println(clApp.getDescription());
	        writer.println();
	    }
	    writer.println("List of available commands:");
	    
	    // Print the commands
	    ModifiableTableModel table = new ModifiableTableModel();
	    // The row counter is kept apart from i because hidden commands are skipped. This keeps the
	    // table rows contiguous.
	    int row = 0;
	    for (int i = 0; i < specs.length; i++) {
	        if (specs[i].isHidden()) continue;
	        String alias = specs[i].getAlias();
	        String commandPlusAlias = specs[i].getName();
	        if (alias != null) commandPlusAlias = commandPlusAlias + ("/") + alias;
	    	table.setValue(row, 0, commandPlusAlias);
	        table.setValue(row, 1, specs[i].getShortDescription());
	        row += 1;
	    }
	    writer.print(table);
	}

	private ICommandLineSpec[] getAllCommandLineSpecs() {
	    ICommandLineSpec specs[] = clApp.getAllCommandLineSpecs();

        // Sort the commands
        Arrays.sort(specs, new Comparator() {
            public int compare(Object spec1, Object spec2) {
                String name1 = ((ICommandLineSpec)spec1).getName();
                String name2 = ((ICommandLineSpec)spec2).getName();
                return name1.compareTo(name2);
            }
        });
        
        return specs;
	}
	

	private ICommandLineSpec[] getCommandLineSpecs() {
		if (regexp != null) {
	        ICommandLineSpec specs[] = getAllCommandLineSpecs();	        
	        List matchingSpecs = new LinkedList();
	        for (int i = 0; i < specs.length; i++) {
	            String commandName = specs[i].getName();
	            String commandAlias = specs[i].getAlias();
	            // String.matches needs the whole name or alias to match, so "val.*" matches
	            // "validate" but not "revalidate". A command is listed if either its name or its
	            // alias matches.
	            if (commandName.matches(regexp)
	                || (commandAlias != null && commandAlias.matches(regexp))) {
	                matchingSpecs.add(specs[i]);
	            }
	        }
	        // Passing a zero-length typed array yields an ICommandLineSpec[] of exactly the
	        // matching size, which is empty when nothing matched.
	        return (ICommandLineSpec[]) matchingSpecs.toArray(new ICommandLineSpec[0]);
		}
		else {
			return getAllCommandLineSpecs();
		}
	} 

    /**
     * Print the usage of the command.
     */
	private void printCommandHelp()
	{
		ICommandLineSpec spec = clApp.getCommandLineSpec(commandName);
		if (spec == null) {
			writer.println("'"+commandName+"' is not defined");
			return;
		}
        
		ICommandLineParser parser = clApp.getParser();

		writer.println("SYNTAX");
		writer.incrIndent();
		// formatln wraps the text to PAGE_WIDTH, which is 80 columns.
		writer.formatln(parser.createGrammarDescription(spec), PAGE_WIDTH);
		writer.decrIndent();
		
		String shortDescription = spec.getShortDescription();
		String description = spec.getDescription();
		
		if (shortDescription != null) {
		    writer.println();
		    writer.formatln(spec.getShortDescription(), PAGE_WIDTH);
		}
		
		OptionSpec[] options = spec.getAllOptions();
		
		if (options.length > 0) {
			writer.println();
			writer.println("OPTIONS");
			writer.incrIndent();
			for (int i = 0; i < options.length; i++) {
				OptionSpec os = options[i];
				writer.print(os.getName());
				if (os.getAlias() != null)
					writer.print("|" + os.getAlias());
				writer.println();
				
				writer.incrIndent();
				writer.formatln(os.getDescription(), PAGE_WIDTH);
				writer.decrIndent();
			}
			writer.decrIndent();
		}
		
        ArgumentSpec[] arguments = spec.getAllArguments();
        
        // The ARGUMENTS section also appears when the command has no named arguments but accepts
        // an argument array.
        if (arguments.length > 0 || spec.acceptsArgumentArray()) {
            writer.println();
            writer.println("ARGUMENTS");
            writer.incrIndent();
            
            for (int i = 0; i < arguments.length; i++) {
                writer.println(arguments[i].getName());
                writer.incrIndent();
                writer.formatln(arguments[i].getDescription(), PAGE_WIDTH);
                writer.decrIndent();
            }
            
			if (spec.acceptsArgumentArray()) {
				writer.println("[arg*]");
				writer.incrIndent();
				String argArrayDescription = spec.getArgumentArrayDescription();
				if (argArrayDescription == null) {
				    // A default text is printed when the spec gives no description for the
				    // argument array.
				    argArrayDescription = "Zero or more additional arguments";
				}
				writer.formatln(argArrayDescription, PAGE_WIDTH);
				writer.decrIndent();
			}
			writer.decrIndent();
        }

		String[] variableNames = spec.getAllVariableNames();

		if (variableNames.length > 0) {
			writer.println();
			writer.println("OUTPUT VARIABLES");
			writer.incrIndent();
			
			VariablesStorage variablesStorage = (VariablesStorage) clApp.getVariablesStorage(); 
			
			for (int i = 0; i < variableNames.length; i++) {
				Variable v = variablesStorage.getDeclaredVariable(variableNames[i]);
				if (v == null) {
					// An output variable that is not declared in the variables storage aborts the
					// help with an exception instead of being skipped.
					throw new IllegalStateException("Command " + spec.getName() + " updates an non-declared variable \"" + variableNames[i] + "\"");
				}
				// Array variables get a "[]" suffix, e.g. "$files[]".
				writer.println("$"+v.getName()+(v instanceof ArrayVariable?"[]":""));
				writer.incrIndent();
	            writer.formatln(v.getDescription(), PAGE_WIDTH);
	            writer.decrIndent();
			}
			writer.decrIndent();
		}

		
		// The description
		if (description != null) {
		    writer.println();
		    writer.formatln(spec.getDescription(), PAGE_WIDTH);
		}

		// The examples
		ExampleSpec[] examples = spec.getAllExamples();
		if (examples.length > 0) {
		    writer.println();
		    writer.println("EXAMPLES");
		    writer.incrIndent();
		    for (int i = 0; i < examples.length; i++) {
		        // Two blank lines separate consecutive examples, and none come before the first.
		        if (i > 0) {
		            writer.println();
		            writer.println();
		        }
		        // Examples are numbered from 1 in the output.
		        writer.println("Example "+(i+1)+": "+examples[i].getTitle());
		        writer.println();
		        writer.incrIndent();
		        String[] exampleCodeLines = examples[i].getCodeLines(); 
		        for (int j = 0; j < exampleCodeLines.length; j++) {
		            // The example prompt is prefixed to every code line, not just the first.
		            writer.formatln(examples[i].getPrompt()+exampleCodeLines[j], PAGE_WIDTH);
		        }
		        writer.println();
		        if (examples[i].getDescription() != null) {
		            writer.formatln(examples[i].getDescription(), PAGE_WIDTH);
		        }
		        writer.decrIndent();
		    }
		    writer.decrIndent();
		}
	}

	/*
	 * Export
	 * @see HelpCommand.TEMPLATES
	 */

	private void exportStartDocument(String applicationTitle, String applicationDescription, String author) {
	    // The literal 'Z' in the pattern is only correct because the formatter is set to GMT on
	    // the next line. Locale.ENGLISH keeps the digits and separators independent of the default
	    // locale.
	    SimpleDateFormat formatter = new SimpleDateFormat(ISO_8601_DATE_FORMAT, Locale.ENGLISH);
	    formatter.setTimeZone(utcTimeZone);
	    
	    // getAbsoluteFile() gives a parent even for a bare name such as "help.xml", whose relative
	    // parent would be null. Creating that directory first keeps FileOutputStream from failing
	    // on a missing path.
	    if (!exportFile.getAbsoluteFile().getParentFile().exists()) {
	        exportFile.getAbsoluteFile().getParentFile().mkdirs();
	    }
        try {
            // FileNotFoundException is an IOException, so an unwritable path is reported with the
            // absolute file name.
            exportOut = new FileOutputStream(exportFile);
        }
        catch (IOException e) {
            throw new CommandLineException("Help could not be exported to the file \"" + exportFile.getAbsolutePath() + "\".", e);
        }
	    
	    // A missing title falls back to a generic name, so the document title becomes "Command
	    // Line Application Manual".
	    if (applicationTitle == null) applicationTitle = "Command Line Application";
	    exportWrite(DOCUMENT_START, TITLE, applicationTitle+" Manual", AUTHOR, author, DATE, formatter.format(new Date()), APPLICATION_TITLE, applicationTitle);

        exportWrite(INDEX_START);
        
        // The index, the overview and exportCommands all skip hidden commands over the same sorted
        // list. Every index entry therefore has a matching command section, in the same order.
        ICommandLineSpec specs[] = getAllCommandLineSpecs();
		for (int i = 0; i < specs.length; i++) {
            if (specs[i].isHidden()) continue;
		    exportWrite(COMMAND_INDEX, COMMAND_NAME, specs[i].getName());
		}
		
        exportWrite(INDEX_END);

	    exportWrite(COMMAND_OVERVIEW_START, APPLICATION_TITLE, applicationTitle, APPLICATION_DESCRIPTION, applicationDescription);
	    // Print the commands
	    for (int i = 0; i < specs.length; i++) {
            if (specs[i].isHidden()) continue;
	        exportWrite(COMMAND_OVERVIEW_ROW, COMMAND_NAME, specs[i].getName(), DESCRIPTION, specs[i].getShortDescription());
	    }
	    exportWrite(COMMAND_OVERVIEW_END);
	}

	private void exportEndDocument() {
	    exportWrite(DOCUMENT_END);
	    try {
            // Closing exportOut ends the document stream. copyStaticContent runs later and opens
            // its own stream for each file.
            exportOut.flush();
            exportOut.close();
        }
        catch (IOException e) {
            throw new CommandLineException("Help could not be exported.", e);
        }
	}

	private void copyStaticContent() {
	    try {
	        String outputDir = exportFile.getAbsoluteFile().getParentFile().getAbsolutePath();
	        // The static files are listed under the package path of this class. Each one is copied
	        // next to the export file with its listed name.
	        String[] staticFiles = PackageUtil.listFiles(getClass().getPackage().getName()+"/"+TEMPLATES+"/"+template+"/"+STATICCONTENT);
	        for (int i = 0; i < staticFiles.length; i++) {
	            File file = new File(outputDir+"/"+staticFiles[i]);
	            FileOutputStream out = new FileOutputStream(file);
	            InputStream in = getTemplateInputStream(STATICCONTENT+"/"+staticFiles[i]);
	            copyStream(in, out);
	            out.close();
	        }
	    }
        catch (IOException e) {
            throw new CommandLineException("Help could not be exported.", e);
        }
	    catch (RuntimeException e) {
            // A RuntimeException whose message starts with this text is swallowed, so a template
            // with no staticcontent directory still exports. Every other RuntimeException is
            // rethrown.
            if (!e.getMessage().startsWith("Failed to obtain URL for the resource")) {
                throw e;
            }
        }
	}
	
    private void exportCommands() {
        ICommandLineSpec specs[] = getAllCommandLineSpecs();
		for (int i = 0; i < specs.length; i++) {
            if (specs[i].isHidden()) continue;
		    exportCommand(specs[i].getName());
		}
	}
    
	private void exportCommand(String commandName) {
		ICommandLineSpec spec = clApp.getCommandLineSpec(commandName);
		if (spec == null) {
			writer.println("'"+commandName+"' is not defined");
			return;
		}
        
		ICommandLineParser parser = clApp.getParser();

		exportWrite(COMMAND_START, COMMAND_NAME, commandName);

		// The use
		exportWrite(SECTION_START, SECTION_TITLE, "Use");
		exportWrite(TEXT, TXT, spec.getDescription());
	    exportWrite(SECTION_END);
		
		// The syntax
		exportWrite(SECTION_START, SECTION_TITLE, "Syntax");
		exportWrite(TABLE_START);
		
		// Syntax
		exportWrite(TABLE_SYNTAX_ROW, SYNTAX, parser.createGrammarDescription(spec));
		
		OptionSpec[] options = spec.getAllOptions();
		
		if (options.length > 0) {
		    exportWrite(TABLE_SECTION, TABLE_SECTION_TITLE, "Options");
			for (int i = 0; i < options.length; i++) {
				OptionSpec os = options[i];
		        String optionName = os.getName();
				if (os.getAlias() != null) optionName = optionName + "|" + os.getAlias();
				exportWrite(TABLE_ARG_ROW, ARG_NAME, optionName, ARG_DESCRIPTION, os.getDescription());
			}
		    // An empty row closes each table section that was written.
		    exportWrite(TABLE_EMPTY_ROW);
		}
		
        ArgumentSpec[] arguments = spec.getAllArguments();
        
        // Arguments
		if (arguments.length > 0) {
		    exportWrite(TABLE_SECTION, TABLE_SECTION_TITLE, "Arguments");
			for (int i = 0; i < arguments.length; i++) {
			    exportWrite(TABLE_ARG_ROW, ARG_NAME, arguments[i].getName(), ARG_DESCRIPTION, arguments[i].getDescription());
			}
		    exportWrite(TABLE_EMPTY_ROW);
		}
        
        // Output variables
        String[] variableNames = spec.getAllVariableNames();

        if (variableNames.length > 0) {
            exportWrite(TABLE_SECTION, TABLE_SECTION_TITLE, "Output Variables");
            
            VariablesStorage variablesStorage = (VariablesStorage) clApp.getVariablesStorage();
            
            for (int i = 0; i < variableNames.length; i++) {
                Variable v = variablesStorage.getDeclaredVariable(variableNames[i]);
                if (v == null) {
                    throw new IllegalStateException("Command " + spec.getName() + " updates an non-declared variable \""
                                                    + variableNames[i] + "\"");
                }
                exportWrite(TABLE_OUTPUTVARIABLES_ROW, OUTPUTVARIABLE_NAME, "$" + v.getName()
                                                                            + (v instanceof ArrayVariable ? "[]" : ""),
                                                       OUTPUTVARIABLE_DESCRIPTION, v.getDescription());
            }

            exportWrite(TABLE_EMPTY_ROW);
        }
		
		// The short description
		exportWrite(TABLE_EMPTY_ROW);
		// The description row is always written; a null short description becomes an empty value.
		exportWrite(TABLE_SHORTDESCRIPTION, SHORTDESCRIPTION_TITLE, "Description", SHORTDESCRIPTION, spec.getShortDescription());
        exportWrite(TABLE_END);
        exportWrite(SECTION_END);

		// The examples
		ExampleSpec[] examples = spec.getAllExamples();
		if (examples.length > 0) {
		    exportWrite(SECTION_START, SECTION_TITLE, "Examples");
		    for (int i = 0; i < examples.length; i++) {
			    // The same title key as top-level sections is used, but filled into the
			    // second-level section template.
			    exportWrite(SUB_SECTION_START, SECTION_TITLE, examples[i].getTitle());
			    exportWrite(TEXT, TXT, examples[i].getDescription());
			    String[] exampleCodeLines = examples[i].getCodeLines(); 
			    for (int j = 0; j < exampleCodeLines.length; j++) {
				    exportWrite(ITALIC_TEXT, TXT, examples[i].getPrompt()+exampleCodeLines[j]);
			    }
			    exportWrite(SUB_SECTION_END);
		    }
		    // An empty line follows the last example before the section closes.
		    exportWrite(EMPTY_LINE);
		    exportWrite(SECTION_END);
		}
		
	}
    
	//
	// Template Handling
	//
    
    private void exportWrite(String filename) {
	    try {
	        InputStream input = getTemplateInputStream(filename);
	        copyStream(input, exportOut);
        }
        catch (IOException e) {
            throw new CommandLineException("Help could not be exported.", e);
        }
    }
    
    private void exportWrite(String filename, String placeholder, String value) {
        // Replace the placeholders
        HashMap placeholderValues = new HashMap();
        // A null value becomes an empty string, so the escaping functions never receive null and
        // the placeholder simply vanishes.
        placeholderValues.put(placeholder, value!=null?value:"");
	    exportWrite(filename, placeholderValues);
    }
    
    private void exportWrite(String filename, String placeholder1, String value1, String placeholder2, String value2) {
        // Replace the placeholders
        HashMap placeholderValues = new HashMap();
        placeholderValues.put(placeholder1, value1!=null?value1:"");
        placeholderValues.put(placeholder2, value2!=null?value2:"");
	    exportWrite(filename, placeholderValues);
    }

    private void exportWrite(String filename, String placeholder1, String value1, String placeholder2, String value2, String placeholder3, String value3, String placeholder4, String value4) {
        // Replace the placeholders
        HashMap placeholderValues = new HashMap();
        placeholderValues.put(placeholder1, value1!=null?value1:"");
        placeholderValues.put(placeholder2, value2!=null?value2:"");
        placeholderValues.put(placeholder3, value3!=null?value3:"");
        placeholderValues.put(placeholder4, value4!=null?value4:"");
	    exportWrite(filename, placeholderValues);
    }

	private void exportWrite(String filename, HashMap placeholderValues) {
	    try {
            InputStream input = getTemplateInputStream(filename);
            input = new PlaceholderReplacingInputStream(input, placeholderValues); 
            copyStream(input, exportOut);
        }
        catch (IOException e) {
            throw new CommandLineException("Help could not be exported.", e);
        }
    }

    private InputStream getTemplateInputStream(String filename) {
        // The name has no leading '/', so the resource is resolved relative to this class's
        // package, under helptemplates/<template>/.
        InputStream in = getClass().getResourceAsStream(TEMPLATES + "/" + template + "/" + filename);
        if (in == null) {
            throw new CommandLineException("Help could not be exported. The template file \"" + TEMPLATES + "/" + template + "/" + filename + "\" was not found.");
        }
        return in;
    }
    
    /**
     * This class overrides only the single-byte read(). InputStream's default read(byte[]) used by
     * copyStream calls it once per byte, so every byte goes through the placeholder check.
     */
    private class PlaceholderReplacingInputStream extends InputStream {
        /**
         * The parametrs and its values.
         */
        private HashMap placeholderValues = null;
        /**
         * To hold the current placeholder value and its position when writing it to the output.
         */
        private byte[] buffer = null;
        /**
         * If a placeholder value is in the buffer this is the position where we started to read this value.
         */
        private int bufferPos = 0;
        /**
         * The inputstream we are wrapping.
         */
        private BufferedInputStream input = null;
        
        public PlaceholderReplacingInputStream(InputStream input, HashMap placeholderValues) {
            this.placeholderValues = placeholderValues;
            this.input = new BufferedInputStream(input);
        }
        
        @Override
        public int read() throws IOException {
            // With no placeholder map the template is copied byte for byte, so a '$' in it is
            // never treated as a marker.
            if (placeholderValues == null || placeholderValues.isEmpty()) {
                return input.read();
            }
            // We allready have a placeholder value which has to be written?
            if (buffer != null && bufferPos < buffer.length) {
                // Bytes of a substituted value are served from the buffer before any further
                // template input is read.
                return buffer[bufferPos++];
            }
            buffer = null;
            
            // Does the current position seems to be a marker for a placeholder?
            // We allow only 255 bytes to read in a placeholder. It's more likely that no placeholder will follow.
            int maxBytesToRead = 255;
            // The mark lets reset() rewind to this byte when no known placeholder follows. The
            // limit of 255 bytes covers the whole name scan, so the rewind stays valid for any
            // name the loop accepts.
            input.mark(maxBytesToRead);
            // A '$' starts a candidate placeholder whose name runs up to the next '$', so the
            // template syntax is $name$. Any other byte is passed through after rewinding to the
            // mark.
            if ((char)input.read() == '$') {
                maxBytesToRead--;
                StringBuffer placeholder = new StringBuffer();
                // Each byte is cast to a char on its own, so only single-byte characters form a
                // placeholder name.
                char c = (char)input.read(); 
                maxBytesToRead--;
                // parse the name of the placeholder
                while (c != '$') {
                    placeholder.append(c);
                    // If no closing '$' appears within the byte budget, the text is treated as
                    // literal. The stream rewinds and emits only the '$', and scanning resumes at
                    // the byte after it.
                    if (maxBytesToRead-- <= 0) {
                        // A placeholder does not follow. 
                        input.reset();
                        return input.read();
                    }
                    c = (char)input.read(); 
                }
                
                // A placeholder follows.
                if (placeholderValues.containsKey(placeholder.toString())) {
                    // known placeholder
                    String value = (String)placeholderValues.get(placeholder.toString());
                    // The template name alone picks the escaping. "wiki" in any letter case gets
                    // wiki escaping, and every other template gets XML escaping.
                    if (template.equalsIgnoreCase("wiki")) {
                        value = encodeWiki(value);
                    }
                    else {
                        value = encodeXML(value);
                    }
                    // String.getBytes() without a charset encodes the value in the platform
                    // default charset.
                    buffer = value.getBytes();
                    input.mark(-1);
                    bufferPos = 0;
                    if (buffer.length > 0) {
                        return buffer[bufferPos++];
                    }
                    // An empty value produces no bytes, so reading continues after the closing '$'
                    // and the placeholder disappears from the output.
                    return read();
                }
                // not a known placeholder
                input.reset();
                // For an unknown name only the opening '$' is emitted and scanning resumes after
                // it. The closing '$' can therefore open a new candidate: in "$foo$bar$" with only
                // "bar" known, the output is "$foo" followed by the value of bar.
                return input.read();
            }
            // there is no placeholder at the current position.
            input.reset();
            return input.read();
        }
    }
    
    /**
     * copyStream closes the input but only flushes the output. The caller owns the output, which
     * lets exportOut stay open across many template writes until exportEndDocument closes it.
     */
    private long copyStream(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[32768];
        long n = 0;
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
            n += count;
        }
        out.flush();
        in.close();
        return n;
    }
    
    //
    // Others
    //
    
    /**
     * @param writer The output resource
     */
	public void setWriter(ICommandLineResponseWriter writer) {
	    this.writer = writer;
	}
	
    /**
     * Replace xml chars with the keywords so they are not interpreted.
     *  
     * @param value The value to encode
     * @return The encoded value
     */
	private String encodeXML(String value) {
        StringBuffer buf = null;
        int len = value.length();
        for (int i = 0; i < len; i++) {
            char ch = value.charAt(i);
            switch (ch) {
              case '"':
              case '&':
              case '<':
              case '>':
                  // The buffer is created only at the first character that needs escaping, and the
                  // untouched prefix is copied into it. A value with nothing to escape is returned
                  // unchanged, while "a<b" becomes "a&lt;b".
                  if (buf == null) {
                      buf = new StringBuffer();
                      buf.append(value.substring(0, i));
                  }
                  switch (ch) {
                    case '"': buf.append("&quot;");
                        break;
                    case '&': buf.append("&amp;");
                        break;
                    case '\'': buf.append("&apos;");
                        break;
                    case '<': buf.append("&lt;");
                        break;
                    case '>': buf.append("&gt;");
                        break;
                  }
                  break;
              default:
                  if (buf != null) {
                      buf.append(ch);
                  }
            }
        }
        if (buf != null) {
            return buf.toString();
        }
        else {
            return value;
        }
    }
    
    /**
     * Replace wiki chars with the keywords so they are not interpreted.
     *  
     * @param value The value to encode
     * @return The encoded value
     */
	private String encodeWiki(String value) {
        StringBuffer buf = null;
        int len = value.length();
        for (int i = 0; i < len; i++) {
            char ch = value.charAt(i);
            switch (ch) {
              case '[':
              case ']':
              case '*':
              case '|':
                  // As in encodeXML, the buffer starts lazily, and a value without special
                  // characters is returned as the same string.
                  if (buf == null) {
                      buf = new StringBuffer();
                      buf.append(value.substring(0, i));
                  }
                  // Each wiki control character gets a backslash in front of it, so "a|b" becomes
                  // "a\|b".
                  buf.append("\\" + ch);
                  break;
              default:
                  if (buf != null) {
                      buf.append(ch);
                  }
            }
        }
        if (buf != null) {
            return buf.toString();
        }
        else {
            return value;
        }
    }
	
}
