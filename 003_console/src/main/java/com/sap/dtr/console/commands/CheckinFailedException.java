package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.console.CheckinConflictsException;

import java.text.MessageFormat;

/**
 * Only the cause's message is embedded in the localized text. The cause itself is not passed on as
 * the chained exception.
 */
public class CheckinFailedException extends CommandLineException {
    private static Messages messages = new Messages("com.sap.dtr.console.commands.messages");

    /**
     * Constructs a new exception with the specified source exception.
     * 
     * @param cause The exception that caused the exception
     */
    public CheckinFailedException(CheckinConflictsException cause) {
        super(MessageFormat.format(messages
                .getString("CheckinFailedException.CheckinFailedDueToConflicts"), cause
                .getMessage()));
    }
}
