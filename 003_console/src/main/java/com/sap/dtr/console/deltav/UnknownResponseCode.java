/*
 * Command-line error carrying a localized message that embeds the unrecognized response code and
 * the request that received it.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.cmdlinefwk.CommandLineException;

import java.text.MessageFormat;

public class UnknownResponseCode extends CommandLineException {

    UnknownResponseCode(String responseCode, HttpRequest request) {
        super(
            MessageFormat.format(
                Messages.getString("UnknownResponseCode.UnknownResponseCode_Exception"),  //$NON-NLS-1$
                new Object [] {
                    responseCode,
                    request }));
    }
}
