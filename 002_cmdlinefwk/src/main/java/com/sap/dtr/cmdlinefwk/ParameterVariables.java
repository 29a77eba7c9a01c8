/*
 * Keeps positional parameters in a variables storage as system scalar variables named "#" and "1"
 * through "10". declare must run first, as CommandLineApplication.initialize does, because set and
 * getCount cast the looked-up variables without a null check.
 */
package com.sap.dtr.cmdlinefwk;

/**
 * Registers and sets variables with the command parameters.
 */
public class ParameterVariables {
	private final IVariablesStorage variablesStorage;
	
	public ParameterVariables(IVariablesStorage variablesStorage) {
		this.variablesStorage = variablesStorage;
	}

	public void declare() {
		variablesStorage.declareScalarVariable("#", "Parameter count", true);
		variablesStorage.declareScalarVariable("1", "Parameter 1", true);
		variablesStorage.declareScalarVariable("2", "Parameter 2", true);
		variablesStorage.declareScalarVariable("3", "Parameter 3", true);
		variablesStorage.declareScalarVariable("4", "Parameter 4", true);
		variablesStorage.declareScalarVariable("5", "Parameter 5", true);
		variablesStorage.declareScalarVariable("6", "Parameter 6", true);
		variablesStorage.declareScalarVariable("7", "Parameter 7", true);
		variablesStorage.declareScalarVariable("8", "Parameter 8", true);
		variablesStorage.declareScalarVariable("9", "Parameter 9", true);
		variablesStorage.declareScalarVariable("10", "Parameter 10", true);
	}
	
	public void set(String[] parameters) {
		// More than ten values are rejected before any variable changes, so a failed call leaves
		// the earlier parameters intact.
		if (parameters.length > 10) {
			throw new CommandLineException("Maximum of 10 parameters allowed");
		}
		
		ScalarVariable parameterCount = (ScalarVariable) variablesStorage.getDeclaredVariable("#");
		parameterCount.updateValue(Integer.toString(parameters.length));
		// All ten slots are visited: with three parameters, $1 to $3 get values and $4 to $10
		// reset to null, so values from an earlier set do not linger.
		for (int i = 0; i < 10; i++) {
			String parameterName = Integer.toString(i + 1);
			ScalarVariable parameter = (ScalarVariable) variablesStorage.getDeclaredVariable(parameterName);
			if (i < parameters.length) {
				parameter.updateValue(parameters[i]);
			} else {
				parameter.resetValue();
			}
		}
	}
	
	public int getCount() {
		ScalarVariable countVariable = (ScalarVariable) variablesStorage.getDeclaredVariable("#");
		VariableValue v = countVariable.getValue();

		if(v == null) {
			throw new CommandLineException("Value for the variable $# is not set");
		}
		// Parses the count text written by set, so a non-numeric value stored elsewhere would
		// throw NumberFormatException.
		return Integer.parseInt(v.get());
	}
}
