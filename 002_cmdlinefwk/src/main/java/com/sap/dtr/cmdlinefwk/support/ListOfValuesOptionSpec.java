package com.sap.dtr.cmdlinefwk.support;

import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.cmdlinefwk.OptionSpec;

/**
 * A specialized type of OptionSpec. It accepts only one of the specified (allowed) values.
 * The allowed values are part of the description of the option.
 * If the user enters a value which is not part of the allowed values, an exception will be thrown.
 */
public class ListOfValuesOptionSpec extends OptionSpec {
    private ListOfValues listOfValues;

    public ListOfValuesOptionSpec(String name, boolean isMandatory, String description, ListOfValues listOfValues) {
        // Delegates with a null alias.
        this(name, null, isMandatory, description, listOfValues);
    }

    public ListOfValuesOptionSpec(String name, String alias, boolean isMandatory, String description, ListOfValues listOfValues) {
        super(name, alias, isMandatory, true, description);
        this.listOfValues = listOfValues;
    }
    
    /**
     * get the allowed values for this option.
     */
    public ListOfValues getAllowedValues() {
        return listOfValues;
    }

    /**
     * The base policy check runs first, so its failure is reported before the allowed-values
     * check.
     */
    protected void checkValuePolicy(String optionValue) throws CommandLineException {
        super.checkValuePolicy(optionValue);

        if (listOfValues.containsValue(optionValue)) {
            return;
        } else {
            throw new CommandLineException("The value '" + optionValue + "' is not a valid value for option '" + getName() + "'" + " Allowed values are [" + listOfValues.toString() + "]");
        }
    }

    /**
     * Unlike the argument spec, values are listed inline in parentheses, e.g. "desc (x - first, y
     * - second)". With no values this gives "desc ()".
     */
    public String getDescription() {
        StringBuffer s = new StringBuffer();
        s.append(super.getDescription());

        s.append(" (");
        String[] values = listOfValues.getValues();
        for (int i=0; i<values.length; i++) {
            String description = listOfValues.getValueDescription(values[i]);
            s.append(values[i]).append(" - ").append(description);
            if (i+1 < values.length) {
                s.append(", ");
            }
        }
        s.append(")");
        return s.toString();
    }
}
