/*
 * Builds a CommandLineException stating that a resource has an XCM type other than the expected
 * one. The message takes the resource's string form, its getXcmType value and the expected type.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.console.IResource;

import java.text.MessageFormat;

public class UnexpectedResourceTypeException extends CommandLineException {

    private static Messages messages =
        new Messages ("com.sap.dtr.console.commands.messages");

    public UnexpectedResourceTypeException (IResource resource, String expectedType) {
        super (MessageFormat.format (messages.getString ("UnexpectedResourceTypeException.UnexpectedResourceType_Exception"),
                resource.toString(), resource.getXcmType(), expectedType));
    }

}
