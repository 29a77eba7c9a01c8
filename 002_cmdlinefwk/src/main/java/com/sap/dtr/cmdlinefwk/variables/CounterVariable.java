package com.sap.dtr.cmdlinefwk.variables;

import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.cmdlinefwk.ScalarVariable;
import com.sap.dtr.cmdlinefwk.VariableValue;

/**
 * Read-only system variable that returns the next number (1, 2, 3, ...)
 * each time it is read, e.g. to create unique names in scripts.
 */
public class CounterVariable extends ScalarVariable {
	private int counter;

	public CounterVariable(String name, String description) {
		super(name, description, true);
	}

	public synchronized VariableValue getValue() {
		return new VariableValue(String.valueOf(++counter));
	}

	public void updateValue(VariableValue value) {
		throw new CommandLineException("The variable " + getName() + " is read-only");
	}

	public synchronized void resetValue() {
		counter = 0;
	}
}
