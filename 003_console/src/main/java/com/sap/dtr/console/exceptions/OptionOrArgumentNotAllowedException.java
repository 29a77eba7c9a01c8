package com.sap.dtr.console.exceptions;

/**
 * The <code>OptionOrArgumentNotAllowedException</code> class is used to
 * indicate that an option or argument is not allowed in the context in which
 * it was used. It is derived from <code>DtrConsoleException</code>.
 */
public class OptionOrArgumentNotAllowedException
    extends DtrConsoleException
{
// --- constants --------------------------------------------------------------------------

    public static final String ERROR_CONDITION =
        "option-or-argument-not-allowed";

// --- constructors --------------------------------------------------------------------------

    /**
     * Creates a new <code>OptionOrArgumentNotAllowedException</code>.
     *
     * @param message  the error message
     */
    public OptionOrArgumentNotAllowedException(String message)
    {
        // A null cause routes this constructor through the same base call as the two-argument
        // form.
        this(message, null);
    }

    /**
     * Creates a new <code>OptionOrArgumentNotAllowedException</code>.
     *
     * @param   message  the error message
     * @param   cause    the exception causing this exception
     */
    public OptionOrArgumentNotAllowedException(
            String message,
            Exception cause)
    {
        // The condition is always ERROR_CONDITION, so handlers can tell this case apart by
        // getErrorCondition.
        super(ERROR_CONDITION, message, cause);
    }
}
