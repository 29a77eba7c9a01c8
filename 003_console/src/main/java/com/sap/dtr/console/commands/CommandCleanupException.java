package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.CommandLineException;

/**
 * Reports a failed cleanup after a command. The original exception is kept as the cause.
 */
public class CommandCleanupException extends CommandLineException {
    private static Messages messages = new Messages("com.sap.dtr.console.commands.messages");
    
    /**
     * Constructs a new exception with the specified source exception.
     * 
     * @param cause The exception that caused the exception
     */
    public CommandCleanupException(Exception cause) {
        super(messages.getString("CommandCleanupException.CleaningFailed"), cause);
    }
}
