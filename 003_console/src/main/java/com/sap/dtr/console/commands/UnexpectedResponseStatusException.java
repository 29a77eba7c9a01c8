/*
 * Reports an HTTP response whose status the caller did not expect, as a CommandLineException whose
 * message carries the status and the request, optionally followed by extra text. The response is
 * kept so callers can read its status afterwards.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.console.deltav.HttpResponse;
import com.sap.dtr.console.deltav.ResponseStatus;

import java.text.MessageFormat;

public class UnexpectedResponseStatusException extends CommandLineException {

    private static Messages messages =
        new Messages ("com.sap.dtr.console.commands.messages");

    /**
     * Transient, so it is not serialized; after deserialization it is null and getResponseStatus
     * throws NullPointerException.
     */
    private transient HttpResponse response;

    public UnexpectedResponseStatusException (HttpResponse response) {
        super (MessageFormat.format (messages.getString ("UnexpectedResponseStatusException.UnexpectedRespomseStatus_Exception"),
               response.getStatus(), response.getRequest()));
        this.response = response;
    }

    public UnexpectedResponseStatusException (HttpResponse response, String additionalInfo) {
        super (MessageFormat.format (messages.getString ("UnexpectedResponseStatusException.UnexpectedRespomseStatusAdditionalInfo_Exception"),
               response.getStatus(), response.getRequest(), additionalInfo));
        this.response = response;
    }

    public ResponseStatus getResponseStatus() {
        return response.getStatus();
    }
}
