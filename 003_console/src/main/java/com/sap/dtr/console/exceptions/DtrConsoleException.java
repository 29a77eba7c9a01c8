package com.sap.dtr.console.exceptions;

import com.sap.dtr.cmdlinefwk.CommandLineException;

/**
 * The <code>DtrConsoleException</code> class is the common base class of all
 * DTR Console-specific exceptions. It is derived from
 * <code>CommandLineException</code>.
 */
public abstract class DtrConsoleException extends CommandLineException
{
// --- constructors --------------------------------------------------------------------------

    /**
     * Creates a new DtrConsoleException.
     *
     * @param   errorCondition  the error condition
     */
    protected DtrConsoleException(String errorCondition)
    {
        // The no-argument superclass constructor is used, so no message is passed on.
        this.errorCondition = errorCondition;
    }

    /**
     * Creates a new DtrConsoleException.
     *
     * @param   errorCondition  the error condition
     * @param   message         the error message
     */
    protected DtrConsoleException(String errorCondition, String message)
    {
        // Message and cause go to the superclass; the error condition is kept here, separately
        // from the message.
        super(message);
        this.errorCondition = errorCondition;
    }

    /**
     * Creates a new DtrConsoleException.
     *
     * @param   errorCondition  the error condition
     * @param   message         the error message
     * @param   cause           the exception causing this exception
     */
    protected DtrConsoleException(
        String    errorCondition, String message, Exception cause)
    {
        super(message, cause);
        this.errorCondition = errorCondition;
    }

// --- other methods ------------------------------------------------------------------------

    /**
     * Returns the error condition associated with this exception.
     *
     * @return  the error condition as a String
     */
    public String getErrorCondition()
    {
        return errorCondition;
    }

    /**
     * Returns a String representation of this exception.
     *
     * @return  a String representation of this exception
     */
    public String toString()
    {
        // Appends the condition in parentheses, as in "... (missing-option-or-argument)". A null
        // condition shows as "(null)".
        return super.toString() + " (" + errorCondition + ")";
    }

// --- attributes ----------------------------------------------------------------------------

    protected String errorCondition;
}
