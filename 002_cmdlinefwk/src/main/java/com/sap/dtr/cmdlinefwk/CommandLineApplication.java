package com.sap.dtr.cmdlinefwk;

import com.sap.dtr.cmdlinefwk.support.CommandSequenceRunner;
import com.sap.dtr.cmdlinefwk.support.DefaultCommandRunner;
import com.sap.dtr.cmdlinefwk.support.io.ConsoleCommandLineResponseWriter;
import com.sap.dtr.cmdlinefwk.support.io.ConsoleCommandLineTextReader;
import com.sap.dtr.cmdlinefwk.support.io.MultiWriter;
import com.sap.dtr.cmdlinefwk.support.io.StartupArgumentsCommandReader;
import com.sap.dtr.cmdlinefwk.support.io.StringCommandReader;
import com.sap.dtr.cmdlinefwk.support.parser.DefaultCommandLineParser;
import com.sap.dtr.cmdlinefwk.support.preprocessor.VariableExpander;
import com.sap.dtr.cmdlinefwk.support.specialcmds.ExecCommandSpec;
import com.sap.dtr.cmdlinefwk.support.specialcmds.ExitCommandSpec;
import com.sap.dtr.cmdlinefwk.support.specialcmds.HelpCommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.specialcmds.ScriptCommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.specialcmds.SpoolCommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.specialcmds.StartupCommandSpec;
import com.sap.dtr.cmdlinefwk.support.specialcmds.TimingCommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.specialcmds.VariablesCommandSpec;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Base class for command-line applications. To create a command-line 
 * application, create a class that extends <code>CommandLineApplication</code>,
 * add a number of command specifications (<code>ICommandLineSpec</code>s) and 
 * call <code>run()</code>.
 */

public class CommandLineApplication {
	
    /**
     * Collects the response writers. initialize registers the writer passed to the constructor,
     * and commands write through this object.
     */
    protected MultiWriter multiWriter;
	/**
	 * Command line parser.
	 */
	private ICommandLineParser parser;
	
	/**
	 * Created when the field is initialized, so it already exists when initialize hands it to the
	 * variable expander and the parameter variables.
	 */
	private IVariablesStorage variablesStorage = new VariablesStorage();
	
	/**
	 * List of command-line specifications.
	 */
	private List commandLineSpecs = new LinkedList();

	/**
	 * Used for running commands.
	 */
	private ICommandRunner runner;
	
	/**
	 * Controls sequential running of commands.
	 */
	private CommandSequenceRunner sequenceRunner;
	
	/**
	 * Command line prompt.
	 */
	private String prompt = ">";

	/**
	 * Title of the application.
	 */
	private String title;
	
	/**
	 * Description of the application.
	 */
	private String description;
	
	/**
	 * Preprocessors to apply to a command text read from the command line.
	 */
	private List commandPreprocessors = new LinkedList();

	/**
	 * Matches "$" followed by word characters and an optional numeric index in brackets. For
	 * "$files[2]", group 1 is "files" and group 3 is "2". A bare "$" matches with an empty name.
	 */
	private Pattern variableNamePattern = Pattern.compile("\\$(\\w*)(\\[(\\d+)\\])?");

	/**
	 * Creates the application. The application is bound to interactive
	 * command line input.
	 */
	public CommandLineApplication() {
		// Interactive mode: commands are read from the console one at a time.
		initialize(
				new CommandSequenceRunner(this, new ConsoleCommandLineTextReader(), false),
				new ConsoleCommandLineResponseWriter());
	}
	
	/**
	 * Creates the application. A script is taken from the arguments of this function.  
	 * @param args main() arguments to take as a script
	 */
	public CommandLineApplication(String[] args) {
		// Commands come from the startup arguments, and the runner is told to hide their text.
		CommandSequenceRunner sequenceRunner = new CommandSequenceRunner(this, new StartupArgumentsCommandReader(args), false);
		sequenceRunner.hideCommandText();
		
		initialize(
			sequenceRunner,
			new ConsoleCommandLineResponseWriter());
	}
	
	public CommandLineApplication(String commandScript, String commandSeparator, ICommandLineResponseWriter responseWriter) {
		CommandSequenceRunner sequenceRunner = new CommandSequenceRunner(this, new StringCommandReader(commandScript, commandSeparator), true);
		initialize(sequenceRunner, responseWriter);
	}

	/**
	 * Creates the application with a given response writer. The application
	 * is bound to non-interactive command-line input 
	 * @param responseWriter
	 */
	public CommandLineApplication(ICommandLineResponseWriter responseWriter) {
		// No sequence runner is set here. runScript and runCommand install their own runner for
		// the duration of the call.
		initialize(null, responseWriter);
	}
	
	/**
	 * Initializes this <code>CommandLineApplication</code>
	 * @param runner
	 * @param initialWriter
	 */
	private void initialize(CommandSequenceRunner runner, ICommandLineResponseWriter initialWriter) {
		sequenceRunner = runner;
		
		multiWriter = new MultiWriter();
		multiWriter.addWriter(initialWriter);

		// Must exist before the built-in commands are added below, because addCommandLineSpec
		// parses their examples with it.
		parser = new DefaultCommandLineParser(this);
		this.runner = new DefaultCommandRunner(multiWriter);
		
		// This is the only preprocessor registered here, so command text has its variables
		// expanded before it is parsed.
		commandPreprocessors.add(new VariableExpander(variablesStorage));
		
		// Declare command-line parameters as variables.
		ParameterVariables parameterVariables = new ParameterVariables(getVariablesStorage());
		// Declares $# and $1 to $10 so that scripts can refer to them before any parameters are
		// set.
		parameterVariables.declare();
		
		// Add built-in commands.
		addCommandLineSpec(new HelpCommandLineSpec());
		addCommandLineSpec(new ScriptCommandLineSpec());
		addCommandLineSpec(new ExitCommandSpec());
		addCommandLineSpec(new TimingCommandLineSpec());
		addCommandLineSpec(new StartupCommandSpec());
		addCommandLineSpec(new SpoolCommandLineSpec());
		addCommandLineSpec(new VariablesCommandSpec());
		addCommandLineSpec(new ExecCommandSpec());
	}
	
	
	/**
	 * Returns the response writer.
	 * @return the response writer
	 */
	public MultiWriter getResponseWriter() {
		return multiWriter;
	}
	
	public IVariablesStorage getVariablesStorage() {
		return variablesStorage;
	}
	
	/**
	 * Adds a command-line specification to this <code>CommandLineApplication</code>
	 * @param commandLineSpec
	 */
	public void addCommandLineSpec(ICommandLineSpec commandLineSpec) {
		// The spec is registered before its examples are checked, so an example can name the
		// command itself. If validation fails, the spec stays registered and the exception
		// propagates.
		commandLineSpecs.add(commandLineSpec);
		
		// Validate the examples of the specification
		ExampleSpec [] allExamples = commandLineSpec.getAllExamples();
		for (int i = 0; i < allExamples.length; i++) {
			// Only examples constructed with validate true are checked. Each line of their code is
			// parsed and validated on its own.
			if (allExamples[i].validate()) {
				String [] exampleCodeLines = allExamples[i].getCodeLines();
				for (int j = 0; j < exampleCodeLines.length; j++) {
					try {
						ICommandLine cl = parser.parse(exampleCodeLines[j]);

						ICommandLineSpec matchingSpec = getCommandLineSpec(cl.getCommandName());
						if (matchingSpec != null) {
							matchingSpec.validate(cl);
						}
						else {
							throw new CommandLineException(
								"No command specification for the command \""
								+ cl.getCommandName()
								+ "\" found.");
						}
						
					}
					catch (Exception e) {
						throw new CommandLineException(
								"Validation of the examples for the command \""
								+ commandLineSpec.getName()
								+ "\" failed.\n"
								+ "The example \""
								+ allExamples[i].getCode() + "\" contains a command that is not valid against its specification.",
								e);
					}
				}
			}
		}
	}
	
	/**
	 * Returns a command-line specification with a given name. Returns
	 * <code>null</code> if no command-line specification with such name
	 * is found.
	 * @param nameOrAlias the name to match
	 * @return <code>ICommandLineSpec</code> with the given name
	 */
	public ICommandLineSpec getCommandLineSpec(String nameOrAlias) {
		// Specs are searched in registration order and the first match wins. Built-in commands are
		// registered in initialize, so they take precedence over later specs with the same name or
		// alias.
		for (Iterator it = commandLineSpecs.iterator(); it.hasNext();) {
			ICommandLineSpec spec = (ICommandLineSpec) it.next();
			if (spec.matchesName(nameOrAlias)) {
				return spec;
			}
		}

		return null;
	}
	
	/**
	 * Returns an array of all command-line specifications.
	 */
	public ICommandLineSpec[] getAllCommandLineSpecs() {
		// Returns a new array. Changing it does not change the registered specs.
		return (ICommandLineSpec[]) commandLineSpecs.toArray(new ICommandLineSpec[commandLineSpecs.size()]);
	}
	
	/**
	 * Runs the application in a default interactive mode. This method
	 * waits for the user to enter a command, then executes it and 
	 * waits for the next command.
	 */
	public void run() {
		_run();
	}

	/**
	 * Runs the application in a given "run" mode. Before the 
	 * application is run, <code>runner</code> is stored and used 
	 * for executing the subsequent commands.
	 * @param runner the <code>ICommandRunner</code> to use 
	 */
	public void run(ICommandRunner runner) {
		// The new runner stays in effect after this call returns.
		this.runner = runner;
		_run();
	}
	
	private void _run() {
		sequenceRunner.run();
	}
	
	/**
	 * Execute a sequence of commands located in a string
	 * @param commandScript command text 
	 * @param commandSeparator symbol(s) that should be used as command separator, e.g. for a MS-DOS-shell that would be '&'
	 */
	public void runScript (String commandScript, String commandSeparator) {
	    runCommands (new StringCommandReader (commandScript, commandSeparator));
	}

	/**
	 * Executes a single command 
	 * @param commandText command text 
	 */
	public void runCommand (String commandText) {
	    runCommands (new StringCommandReader (commandText));
	}

	/**
	 * Swaps in a temporary sequence runner and restores the previous one in finally. A call made
	 * while another sequence is running therefore hands control back to it, even if the inner run
	 * throws.
	 */
	private void runCommands (ICommandLineTextReader reader) throws CommandLineException {
	    CommandSequenceRunner existingSequenceRunner = sequenceRunner;
	    
	    try {
	        sequenceRunner = new CommandSequenceRunner(this, reader, true);
	        
	        _run();
	    } finally {
	        sequenceRunner = existingSequenceRunner;		    
	    }
	}
	
	/**
	 * Performs some application-specific action after a command
	 * is executed. This implementation does nothing, override it to 
	 * add some application-specific post-processing.
	 */
	public void afterCommandRun() {
	}

	/**
	 * Returns the command line parser used in this 
	 * <code>CommandLineApplication</code>
	 * @return the command line parser
	 */
	public ICommandLineParser getParser() {
		return parser;
	}
	
	public ICommandRunner getCommandRunner() {
		return runner;
	}
	
	/**
	 * Sets the command-line prompt.
	 * @param prompt the prompt
	 */
	public void setPrompt(String prompt) {
		// null restores the default ">". Any other value gets ">" appended, so "app" becomes
		// "app>".
		if (prompt == null) {
			this.prompt = ">";
		}
		else {
			this.prompt = prompt + ">";
		}
	}
	
	/**
	 * Returns currently set command-line prompt.
	 * @return the prompt
	 */
	public String getPrompt() {
		return prompt;
	}
	
	/**
	 * Preprocesses the command line.
	 * @param commandLineText
	 * @return
	 */
	public String preprocess(String commandLineText)
	{
		// Preprocessors run in registration order, and each one receives the output of the
		// previous one.
		Iterator it = commandPreprocessors.iterator();
		String result = commandLineText;
		while (it.hasNext())
		{
			ICommandLinePreprocessor preprocessor = (ICommandLinePreprocessor) it.next();
			result = preprocessor.preprocess(result);
		}
		
		return result;
	}

	/**
	 * Sets the title of the application.
	 * @param title the title
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * Sets the description of the application.
	 * @param description the description
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * Returns the title of the application.
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}
	
	/**
	 * Returns the description of the application.
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}
}
