package com.sap.dtr.console.exceptions;

/**
 * The <code>MissingOptionOrArgumentException</code> class is used to indicate
 * that a required option or argument is missing. It is derived from
 * <code>DtrConsoleException</code>.
 */
public class MissingOptionOrArgumentException extends DtrConsoleException
{
// --- constants --------------------------------------------------------------------------

    public static final String ERROR_CONDITION =
        "missing-option-or-argument";

// --- constructors --------------------------------------------------------------------------

    /**
     * Creates a new <code>MissingOptionOrArgumentException</code>.
     *
     * @param message  the error message
     */
    public MissingOptionOrArgumentException(String message)
    {
        // Passes a null cause so both constructors share one path to the base class.
        this(message, null);
    }

    /**
     * Creates a new MissingOptionOrArgumentException.
     *
     * @param   message  the error message
     * @param   cause    the exception causing this exception
     */
    public MissingOptionOrArgumentException(
            String message,
            Exception cause)
    {
        // Every instance reports ERROR_CONDITION; only the message and the cause vary.
        super(ERROR_CONDITION, message, cause);
    }
}
