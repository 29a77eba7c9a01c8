package com.sap.dtr.cmdlinefwk.support;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.CommandLineException;

/**
 * A specialized type of argument spec. It accepts only one of the specified values.
 * The values are published in the description of the property.
 * If the user tries to use an argument value which is not in the list of values, an exception will be thrown.
 */
public class ListOfValuesArgumentSpec extends ArgumentSpec {
    private final ListOfValues listOfValues;

    public ListOfValuesArgumentSpec(String name, boolean isMandatory, String description, ListOfValues listOfValues) {
        super(name, isMandatory, description);
        this.listOfValues = listOfValues;
    }

    /**
     * Matching is an exact, case-sensitive lookup on the values. Descriptions play no part.
     */
    public void checkValuePolicy(String value) throws CommandLineException {
        if (!listOfValues.containsValue(value)) {
            throw new CommandLineException("The value '" + value + "' is not a valid value for argument '" + getName() + "'" + " Allowed values are [" + listOfValues.toString() + "]");
        }
    }

    /**
     * One "value - description" line per allowed value, with no newline after the last. Example:
     * "desc\nAllowed values:\nx - first\ny - second".
     */
    public String getDescription() {
        StringBuffer s = new StringBuffer();
        s.append(super.getDescription());

        s.append("\nAllowed values:\n");
        String[] values = listOfValues.getValues();
        for (int i=0; i<values.length; i++) {
            String description = listOfValues.getValueDescription(values[i]);
            s.append(values[i]).append(" - ").append(description);
            if (i+1 < values.length) {
                s.append("\n");
            }
        }
        return s.toString();
    }
}
