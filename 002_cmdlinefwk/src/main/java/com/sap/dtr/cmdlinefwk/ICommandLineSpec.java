package com.sap.dtr.cmdlinefwk;

/**
 * Specification of a command. This interface describes 
 * all aspects of the command including its name, options 
 * and arguments. 
 */
public interface ICommandLineSpec {
	
	/**
	 * Creates a command based on a given definition of a command line. 
	 * The options and arguments found in the command line are bound to 
	 * the corresponding properties of the command being created.
	 * @param commandLine
	 * @return
	 */
	Object createCommand(ICommandLine commandLine) throws CommandLineException;
	/**
	 * Creates a command object without binding options or arguments from any command line.
	 */
	Object createCommandInstance();
	
	/**
	 * Returns name of the command.
	 * @return the name
	 */
	String getName();
	
	/**
	 * Returns alias of the command. The <code>alias</code> may be 
	 * <code>null</code>.
	 * @return the alias 
	 */
	String getAlias();
	
	/**
	 * Returns an array of all option specifications. Each option 
	 * is represented by <code>OptionSpec</code>. 
	 * @return an array of <code>OptionSpec<code>
	 */
	OptionSpec [] getAllOptions();
	
	/**
	 * Returns <code>OptionSpec</code> for an option identified 
	 * by its name.
	 * @param optionName option name
	 * @return <code>OptionSpec</code> of the option
	 */
	OptionSpec getOption(String optionName);
	
	/**
	 * Returns a list of all argument specifications.
	 * @return an array of <code>ArgumentSpec</code>'s
	 */
	ArgumentSpec[] getAllArguments();
	
	/**
	 * Indicates if this command accepts an array of arguments. If the command
	 * does not accept arguments, the number of arguments in the command line
	 * be limited by the number of arguments specified in <code>getAllArguments</code>.
	 * @return whether the command accepts an array of arguments.
	 */
	boolean acceptsArgumentArray();
	
	/**
	 * If the command accepts arguments array <code>getArgumentArrayDescription</code>
	 * must return the description of the arguments array. It is ignored for commands
	 * not accepting arguments array.
	 * @return description of the arguments array
	 */
	String getArgumentArrayDescription();
	
	/**
	 * Returns short description of the command.
	 * @return the description
	 */
	String getShortDescription();
	
	/**
	 * Returns detailed description of the command.
	 * @return the description
	 */
	String getDescription();
	
	/**
	 * Returns usage examples.
	 * @return an array of <code>ExampleSpec</code>'s
	 */
	ExampleSpec[] getAllExamples();
	
	/**
	 * Returns all variable names referenced in some of this command's arguments.
	 * May return null if no variables are referenced in parameters of this command.
	 * @return the list of all variable names
	 */
	String[] getAllVariableNames();
	
	/**
	 * Associates command-line specification with a Java class created at run-time.
	 * @param commandClass
	 */
	void setCommandClass(Class commandClass);
	
	/**
	 * CommandLineApplication.getCommandLineSpec returns the first registered spec for which this
	 * returns true. Two specs sharing a name or alias therefore shadow each other by registration
	 * order. When a spec is added, each of its validated example lines is also checked with
	 * validate, so examples must satisfy the spec.
	 */
	boolean matchesName(String nameOrAlias);
	
	/**
	 * Marks the command as hidden. getCommandLineSpec and getAllCommandLineSpecs do not consult
	 * this flag. getAllVariableNames may return null, and callers must handle that.
	 */
	boolean isHidden();
	
	/**
	 * Validates <code>commandLine</code> against this specification
	 * @param commandLine command text
	 * @throws CommandLineException if command text does not match the specification
	 */
	void validate(ICommandLine commandLine) throws CommandLineException;
}
