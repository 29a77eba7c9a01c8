package com.sap.dtr.cmdlinefwk.support.specialcmds;

import com.sap.dtr.cmdlinefwk.ArrayVariable;
import com.sap.dtr.cmdlinefwk.CommandLineApplication;
import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.cmdlinefwk.IApplicationAwareCommand;
import com.sap.dtr.cmdlinefwk.ICommandLineResponseWriter;
import com.sap.dtr.cmdlinefwk.IWritingCommand;
import com.sap.dtr.cmdlinefwk.ScalarVariable;
import com.sap.dtr.cmdlinefwk.Variable;
import com.sap.dtr.cmdlinefwk.VariableValue;
import com.sap.dtr.cmdlinefwk.VariablesStorage;
import com.sap.dtr.cmdlinefwk.support.io.ModifiableTableModel;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Implements the logic of the &quot;vars&quot; special command.
 */
public class VariablesCommand implements Runnable, IWritingCommand, IApplicationAwareCommand 
{
	/**
	 * The {@link ICommandLineResponseWriter} used to write the output of the command.
	 */
	private ICommandLineResponseWriter writer;

	/**
	 * The {@link CommandLineApplication} for which this command is executed.
	 */
	private CommandLineApplication application;

	/**
	 * This boolean is set to true if the &quot;-clear&quot; command option has been used.
	 */
	private boolean clear;

	/**
	 * This boolean is set to true if the &quot;explain&quot; command option has been used.
	 */
	private boolean explain;

        /**
         * Contains the variable setting as given via the <code>set</code> command options. 
         */
        private String variableSetting;
        
        /**
         * Only setDeclareArray sets this to true. Once set, it stays true even if setDeclare is
         * called afterwards.
         */
        private boolean isArray;
        
        /**
         * Name from -declare or -declareArray. The last setter called decides the name.
         */
        private String declaredVariable;

        
        
        
       
	/**
	 * The variable name that was given as argument to the command. Can be <code>null</code>.
	 */
	private String var;

	public void setWriter(ICommandLineResponseWriter writer) {
		this.writer = writer;
	}

	public void setCommandLineApplication(CommandLineApplication application) {
		this.application = application;
	}

	/**
	 * Called if the &quot;-clear&quot; option has been used.
	 * @param clear the boolean values indicating whether the option has
	 * been used
	 */
	public void setClear(boolean clear) {
		this.clear = clear;
	}

	/**
	 * Called if the &quot;-explain&quot; option has been used.
	 * @param explain the boolean value indicating whether the option has
	 * been used.
	 */
	public void setExplain(boolean explain) {
		this.explain = explain;
	}
        
        
        
	public void setDeclare(String variableDeclaration) {
		this.declaredVariable = variableDeclaration;
	}
        
        
        
	public void setDeclareArray(String variableDeclaration) {
                this.isArray = true;
		this.declaredVariable = variableDeclaration;
	}

        /**
	 * Called if the &quot;-set&quot; option has been used.
	 * @param variableSetting the variable setting in the form variable=value. 
         * Note the variable must be declared before.
	 */
	public void setSet(String variableSetting) {
		this.variableSetting = variableSetting;
	}
        
        /**
         * Writes the same field as setSet. Whether the value lands in an array or a scalar depends
         * only on the type of the declared variable.
         */
        public void setSetArray(String variableSetting) {
            this.variableSetting = variableSetting;
        }        

	/**
	 * Called if a variable name has been given as argument.
	 * @param var the name of the variable
	 */
	public void setVar(String var) {
		this.var = var;
	}

	/**
	 * The options run in a fixed order: clear, then declare, then set, then explain. For example,
	 * "-d x -set x=1 -e x" declares x, assigns it and then explains it. Listing or showing happens
	 * only when no option at all is given. The var argument affects clear and explain but not
	 * declare or set.
	 */
	public void run() 
	{
		if (!clear&&!explain&&variableSetting==null&&declaredVariable==null) {
			if(var==null)
				listVariables();
			else
				showVariable(var);
		}

		if (clear) {
			if(var==null)
				clearVariables();
			else
				clearVariable(var);
		}
		
		if (declaredVariable!=null) {
			declareVariable();
		}
                
                if (variableSetting!=null) {
                    setVariable();
                }
                
		if (explain) {
			if(var==null)
				explainVariables();
			else
				explainVariable(var);
		}
	}

	/**
	 * If no options and no arguments have been used with the vars command, this method
	 * will be called by run() to display all variables and their current values.
	 */
	private void listVariables() 
	{
		VariablesStorage variablesStorage = (VariablesStorage) application.getVariablesStorage();
		Variable[] variables = variablesStorage.getDeclaredVariables();

		// sort the variables by name
		Arrays.sort(variables,new Comparator() {
			public int compare(Object o1, Object o2) {
				String name1 = ((Variable)o1).getName();
				String name2 = ((Variable)o2).getName();
				return name1.compareTo(name2);
			}
		});


		ModifiableTableModel table = new ModifiableTableModel();
		table.setHeading(0,"Name");
		table.setHeading(1,"Index");
		table.setHeading(2,"Value");
		table.setHeading(3,"Source command");
		

		// One variable can produce several table rows, one per array element. printVariable
		// advances the row counter itself, so i is not the row.
		for (int i = 0; i < variables.length; i++) 
		{
			Variable v = variables[i];

                        printVariable(v, table);

		}

		writer.print(table);
	}

	/**
	 * Shows the given variable.
	 * @param variableName the name of the variable to show
	 */
	private void showVariable(String variableName)
	{
		VariablesStorage variablesStorage = (VariablesStorage) application.getVariablesStorage();
		Variable variable = variablesStorage.getDeclaredVariable(variableName);

		// check that the variable has been declared
		if(variable==null)
			throw new CommandLineException("A variable \""+variableName+"\" is not defined.");
		
		
		ModifiableTableModel table = new ModifiableTableModel();
		table.setHeading(0,"Name");
		table.setHeading(1,"Index");
		table.setHeading(2,"Value");
		table.setHeading(3,"Source command");

                printVariable(variable, table);

		
		writer.print(table);
	}

	/**
	 * Displays an explanation of the given variable.
	 * @param variableName the variable for which an explanation should be 
	 * displayed.
	 */
	private void explainVariable(String variableName) 
	{
		VariablesStorage variablesStorage = (VariablesStorage) application.getVariablesStorage();
		Variable v = variablesStorage.getDeclaredVariable(variableName);

		// check that the variable has been declared
		if(v==null)
			throw new CommandLineException("A variable \""+variableName+"\" is not defined.");
			
		ModifiableTableModel table = new ModifiableTableModel();
		table.setHeading(0,"Name");
		table.setHeading(1,"Description");
		table.setHeading(2,"Type");
		
		
		String type = v instanceof ArrayVariable ? "array":"scalar";
		// Exactly one row, always row 0.
		table.setValue(0,0,v.getName())
			.setValue(0,1,v.getDescription())
			.setValue(0,2,type);
		writer.print(table);
	}
        
        
        	/**
	 * Displays an explanation of all variables.
	 */
	private void explainVariables() 
	{
		VariablesStorage variablesStorage = (VariablesStorage) application.getVariablesStorage();
		Variable[] variables = variablesStorage.getDeclaredVariables();

		// sort the variables by name
		Arrays.sort(variables,new Comparator() {
			public int compare(Object o1, Object o2) {
				String name1 = ((Variable)o1).getName();
				String name2 = ((Variable)o2).getName();
				return name1.compareTo(name2);
			}
		});

		ModifiableTableModel table = new ModifiableTableModel();
		table.setHeading(0,"Name");
		table.setHeading(1,"Description");
		table.setHeading(2,"Type");
		
		// Each variable takes exactly one row here, so i can be used directly as the row index.
		for (int i = 0; i < variables.length; i++) 
		{
			Variable v = variables[i];
			String type = v instanceof ArrayVariable ? "array":"scalar";
			table.setValue(i,0,v.getName())
				.setValue(i,1,v.getDescription())
				.setValue(i,2,type);
		}


		writer.print(table);
	}
        /**
         * Next free table row, shared across printVariable calls and never reset. This works
         * because run calls listVariables or showVariable at most once per instance.
         */
        private int row = 0; 
        
        
        /**
         * Appends rows for v starting at the current row. The name, prefixed with "$", appears
         * only on the first row. For example, with row 0 an array of 3 elements fills rows 0 to 2
         * with indexes [0], [1], [2], and row ends at 3. An empty array or a scalar fills exactly
         * one row.
         */
        private void printVariable(Variable v, ModifiableTableModel table){
		String name = v.getName();
		
		table.setValue(row,0,"$"+name);
		
		// print the value of the variable depending on the variable type
		if(v instanceof ArrayVariable)
		{
			ArrayVariable array = (ArrayVariable)v;
			int length = array.getLength();

			// if no elements have been defined yet we
			// just print a note that the value is not defined
			if(length==0)
			{
				// An empty array still gets one row so it is not missing from the listing.
				table.setValue(row,2,"<value-not-defined>");
				row++;
			}
			
			// print all values of the array variable
			for(int j=0;j<length;j++)
			{
				VariableValue value = array.getValue(j);
				
				// A value may have no source command. It is shown as "<null>" instead.
				String sourceCommand = value.getSourceCommand();
				if(sourceCommand==null)
					sourceCommand = "<null>";
				
				table.setValue(row,1,"["+j+"]")
					.setValue(row,2,value.get())
					.setValue(row,3,sourceCommand);
				row++;
			}
		}
		else
		{
			// Every variable that is not an ArrayVariable is treated as a ScalarVariable.
			ScalarVariable scalar = (ScalarVariable)v;
			VariableValue value = scalar.getValue();
			
			// A scalar that is declared but not yet set has a null value.
			if(value==null)
				table.setValue(row,2,"<value-not-defined>");
			else
			{
				String sourceCommand = value.getSourceCommand();
				if(sourceCommand==null)
					sourceCommand = "<null>";
				table.setValue(row,2,value.get())
				.setValue(row,3,sourceCommand);
			}
			row++;
		}
        }
	/**
	 * This method is called if no variable argument has been given 
	 * and if the &quot;clear&quot; option was used. It will clear all
	 * declared variables.
	 */
	private void clearVariables()
	{
		VariablesStorage variablesStorage = (VariablesStorage) application.getVariablesStorage();
		variablesStorage.clear();
		writer.println("All variables have been cleared.");
	}


	/**
	 * Clears (resets) the value of the variable with the given name.
	 * @param variableName the name of the variable that should be cleared
	 */
	private void clearVariable(String variableName)
	{
		VariablesStorage variablesStorage = (VariablesStorage) application.getVariablesStorage();
		Variable variable = variablesStorage.getDeclaredVariable(variableName);

		// check that the variable has been declared
		if(variable==null)
			throw new CommandLineException("A variable \""+variableName+"\" is not defined.");

		// The lookup above rejects undeclared names instead of ignoring them silently.
		variable.resetValue();
		writer.println("The variable \""+variableName+"\" have been cleared.");
		
		
		
	}
        
	/**
         * Declares a variable with the name given in <code>declaredVariable</code> field.
         * If the <code>isArray</code> field is true then an array variable is declared
         * otherwise a scalar variable is declared. 
         */
        private void declareVariable() {
        	VariablesStorage variablesStorage = (VariablesStorage) application.getVariablesStorage();                
                // Redeclaring an existing variable of the same kind does nothing and prints
                // nothing. System variables, and changing a variable between scalar and array, are
                // rejected.
                Variable v = variablesStorage.getDeclaredVariable(declaredVariable);
                if (v != null){
                	if (v.isSystemVariable()){
                		throw new CommandLineException("Variable '"+declaredVariable+"' is already defined as system-variable");
                	} else if (v instanceof ScalarVariable && isArray){
                		throw new CommandLineException("Variable '"+declaredVariable+"' is already defined as scalar variable and can't be redeclared as array variable");
                	} else if (v instanceof ArrayVariable && !isArray){
                		throw new CommandLineException("Variable '"+declaredVariable+"' is already defined as array variable and can't be redeclared as scalar variable");
                	}
                } else {
                	// declare variable
                	if (isArray){
                		// New variables get an empty description, which "-explain" shows as blank.
                		variablesStorage.declareArrayVariable(declaredVariable,"",false);
                		this.writer.println("Declared array variable \""+declaredVariable+"\".");
                	} else {
                		variablesStorage.declareScalarVariable(declaredVariable,"",false);
                		this.writer.println("Declared scalar variable \""+declaredVariable+"\".");
                	}
                }
                
        }
        
        
        
        
        private void setVariable() {
            // The limit of 2 keeps any further "=" in the value. "a=b=c" gives name "a" and value
            // "b=c", and "x=" gives an empty value. "x" alone has no "=" and is rejected.
            String[] parts = this.variableSetting.split("=",2);
            if (parts.length != 2){
                throw new CommandLineException(
                        "Could not interpret the variable setting '"+this.variableSetting+
                        "'. The correct syntax is: variable=value");
            }
            
            // extract the variable name and its value
            String varName = parts[0];
            String value = parts[1];
            
            // obtain variable and set its value
            VariablesStorage variablesStorage = (VariablesStorage) application.getVariablesStorage();                
            // Setting never declares a variable implicitly. This is why run processes declare
            // before set within the same command.
            Variable variable = variablesStorage.getDeclaredVariable(varName);
            if (variable == null){
                throw new CommandLineException("Variable '"+varName+"' does not exist");
            }
            String sourceCommand = "<created explicitely using the vars command>";
            variable.updateValue(value, sourceCommand);
	    writer.println("The variable \""+varName+"\" was set to \""+value+"\".");
            
        }
        
        
}
