/*
 * Builds a CommandLineException reporting that a property on a resource holds a value of another
 * class than expected. The localized template is filled with the property name, the resource path
 * and both class names.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.namespace.PropertyName;

import java.text.MessageFormat;

public class UnexpectedPropertyTypeException extends CommandLineException {

    private static Messages messages =
            new Messages ("com.sap.dtr.console.commands.messages");

    public UnexpectedPropertyTypeException (Path resource, PropertyName propertyName,
                                            Class expectedValueType, Class actualValueType) {
        super (MessageFormat.format (messages.getString ("UnexpectedPropertyTypeException.UnexpectedPropertyType_Exception"),
                propertyName, resource, expectedValueType.getName(), actualValueType.getName()));
    }

}
