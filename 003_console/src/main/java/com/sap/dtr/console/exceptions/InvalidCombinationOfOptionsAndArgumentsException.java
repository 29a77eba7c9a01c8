package com.sap.dtr.console.exceptions;

/**
 * The <code>InvalidCombinationOfOptionsAndArgumentsException</code> class is
 * used to indicate that an invalid combination of options and / or arguments
 * have been passed. It is derived from <code>DtrConsoleException</code>.
 */
public class InvalidCombinationOfOptionsAndArgumentsException
    extends DtrConsoleException
{
// --- constants --------------------------------------------------------------------------

    public static final String ERROR_CONDITION =
        "invalid-combination-of-options-and-arguments";

// --- constructors --------------------------------------------------------------------------

    /**
     * Creates a new InvalidCombinationOfOptionsAndArgumentsException.
     *
     * @param message  the error message
     */
    public InvalidCombinationOfOptionsAndArgumentsException(String message)
    {
        // Delegates with a null cause, so every instance goes through the three-argument base
        // constructor and carries ERROR_CONDITION.
        this(message, null);
    }

    /**
     * Creates a new InvalidCombinationOfOptionsAndArgumentsException.
     *
     * @param   message  the error message
     * @param   cause    the exception causing this exception
     */
    public InvalidCombinationOfOptionsAndArgumentsException(
            String message,
            Exception cause)
    {
        // The error condition is fixed for this class. Callers choose only the message and the
        // cause.
        super(ERROR_CONDITION, message, cause);
    }
}
