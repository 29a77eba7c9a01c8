/*
 * Command-line exception whose message is the text Messages returns for a missing current session.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.cmdlinefwk.CommandLineException;

public class CurrentSessionNotSetException extends CommandLineException {

    public CurrentSessionNotSetException() {
        super(Messages.getString("CurrentSessionNotSetException.CurrentSessionNotDefined_Exception")); //$NON-NLS-1$
    }
}
