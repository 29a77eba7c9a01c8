package com.sap.dtr.client.lib.protocol.pool;

/**
 * This exception is thrown whenever all possible connections are 
 * currently in use.
 *
 */
public class OutOfConnectionsException extends Exception {
    /**
     * A fixed value keeps the serialized form compatible as long as it is not changed.
     */
    private static final long serialVersionUID = 3378984079447746425L;

    /**
     * Constructor.
     */
    public OutOfConnectionsException() {       
    }

    /**
     * Constructor.
     * @param message the detail message
     */
    public OutOfConnectionsException(String message) {
        super(message);        
    }
}
