package com.sap.dtr.cmdlinefwk.variables;

import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.cmdlinefwk.ScalarVariable;
import com.sap.dtr.cmdlinefwk.VariableValue;

import java.text.DateFormat;
import java.util.Date;

/**
 * Read-only system variable whose value is the current date and time,
 * formatted with the given format each time the variable is read.
 */
public class DateVariable extends ScalarVariable {
	private DateFormat format;

	public DateVariable(String name, String description, DateFormat format) {
		super(name, description, true);
		this.format = format;
	}

	public VariableValue getValue() {
		return new VariableValue(format.format(new Date()));
	}

	public void updateValue(VariableValue value) {
		throw new CommandLineException("The variable " + getName() + " is read-only");
	}

	public void resetValue() {
		// the value is computed on each read
	}
}
