/*
 * Unchecked base for these storage failures, so callers need not declare them in throws clauses.
 */
package com.sap.dtr.console.persistence.exceptions;

public abstract class PersistenceException extends RuntimeException {
    protected PersistenceException(String message, Throwable cause) {
        super(message, cause);
    }

    protected PersistenceException(String message) {
        super(message);
    }
}
