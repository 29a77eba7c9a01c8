/*
 * Signals a failed precondition, keeping the Precondition object and a localized message built
 * from its toString.
 */
package com.sap.dtr.console;

import com.sap.dtr.console.namespace.Precondition;

import java.text.MessageFormat;

public class PreconditionFailedException extends Exception {

    /**
     * Being transient, this field is null after deserialization.
     */
    private final transient Precondition precondition;

    public PreconditionFailedException(Precondition precondition) {
        super(MessageFormat.format(Messages.getString("PreconditionFailedException.PreconditionFailed"), //$NON-NLS-1$
                precondition.toString()));
        this.precondition = precondition;
    }

    public Precondition getPrecondition() {
        return precondition;
    }
}
