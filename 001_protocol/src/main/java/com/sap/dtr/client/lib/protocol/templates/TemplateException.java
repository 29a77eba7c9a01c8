package com.sap.dtr.client.lib.protocol.templates;

/**
 * This exception is thrown when a connection template is not recognized, for example an
 * unknown template ID.
 *
 */
public class TemplateException extends Exception {
    private static final long serialVersionUID = -6203446925713864212L;

    /**
     * Constructor.
     * @param message the detail message
     */
    public TemplateException(String message) {
        super(message);
    }
}
