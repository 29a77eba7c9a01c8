package com.sap.dtr.console.basis;

/**
 * Type of exceptions thrown if a href is of invalid form.
 * 
 */
public class InvalidHrefException extends RuntimeException {

    /**
     * This is unchecked, so callers of Href(String) need not declare it.
     */
    public InvalidHrefException(String description) {
        super(description);
    }
}
