/*
 * Describes the "vars" command: it binds the name to VariablesCommand, declares the flag options
 * clear and explain, the string options declare, declareArray and set, one positional "var"
 * argument, and help examples. The option and argument names match VariablesCommand's setters.
 * When several options are given together, its run method handles them in a fixed order: clear,
 * declare, set, explain.
 */
package com.sap.dtr.cmdlinefwk.support.specialcmds;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.support.BooleanOptionSpec;
import com.sap.dtr.cmdlinefwk.support.CommandLineSpecSupport;
import com.sap.dtr.cmdlinefwk.support.StringOptionSpec;

public class VariablesCommandSpec extends CommandLineSpecSupport {

	public VariablesCommandSpec() {
		super("vars", VariablesCommand.class);

		this.setShortDescription("List currently defined variables, clears variables or sets variable value");

		// add the options
		this.addOption(
				new BooleanOptionSpec("clear",false,"Clears the specified variable or all variables if no variable was specified.")
		);
		this.addOption(
				new BooleanOptionSpec("explain","e",false,"Explains the specified variable or all variables if no variable was specified.")
		);

		// If the name is already declared with the same kind and is not a system variable,
		// VariablesCommand does nothing and prints nothing; a clash of kinds or a system variable
		// raises CommandLineException.
		this.addOption(
			new StringOptionSpec("declare","d",false,"Declares a scalar variable")
		);
		
		this.addOption(
				new StringOptionSpec("declareArray","da",false,"Declares an array variable")
			);
		
		// VariablesCommand splits the value at the first "=", so "a=b=c" sets variable a to "b=c";
		// a value with no "=" or an undeclared name raises CommandLineException. Because
		// declaration runs before setting, "vars -d x -set x=1" works in one call.
		this.addOption(
				new StringOptionSpec("set","s",false,
                                "Sets the value of a variable. The variable must be declared otherwise the setting will fail. For array variables setting the value shifts all existing elements by 1 and sets the element at position 0 to the given value" +
				" The syntax is: var=value")
		);
		
		
		
		// add the arguments
		this.addArgument(new ArgumentSpec(
				"var",
				false,
				"name of the variable that should be shown or cleared (has no effect for the options declare,declareArray and set)")
		);

		// add the examples
		this.addExample(new ExampleSpec(
				"List currently defined variables",
				"vars",
				"List all variables with their values that are currently defined.")
		);
		// With only a name, VariablesCommand shows that variable's values and throws
		// CommandLineException if it is not declared.
		this.addExample(new ExampleSpec(
				"Show variable",
				"vars wr",
				"Shows the values of the \"wr\" variable.")
		);
		this.addExample(
				new ExampleSpec(
						"Clears all variables",
						"vars -clear",
						"Clears all variables that are currently defined.")
			);
		
		this.addExample(new ExampleSpec(
				"Set a variables",
				"vars -set act=/act/myActivity",
                                "Sets the variable \"$act\" to the value \"/act/myActivity\". " +
                                "Since $act is an array variable the new value is inserted at position 0. All other values are shifted by 1.")
		);

                this.addExample(new ExampleSpec(
				"Declare scalar variable",
				"vars -d adminUser",
                                "Declares the variable \"adminUser\" as scalar variable. " +
                                "After the declaration the variable value is undefined until it is set.")
		);

                this.addExample(new ExampleSpec(
				"Declare array variable",
				"vars -da users",
                                "Declares the variable \"users\" as array variable. " +
                                "After the declaration the variable value is undefined until it is set.")
		);
	}

}
