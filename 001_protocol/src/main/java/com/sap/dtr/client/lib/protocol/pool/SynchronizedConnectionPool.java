package com.sap.dtr.client.lib.protocol.pool;

import com.sap.dtr.client.lib.protocol.IConnection;
import com.sap.dtr.client.lib.protocol.templates.TemplateException;

/**
 * Synchronized wrapper for a connection pool
 *
 */
public class SynchronizedConnectionPool implements IConnectionPool {
    
    /**
     * Locking guards only calls made through this wrapper; code that holds the wrapped pool
     * directly bypasses it.
     */
    private IConnectionPool pool;
    
    /**
     * Constructor.
     * @param pool a connection pool, which has to be wrapped
     */
    public SynchronizedConnectionPool(IConnectionPool pool) {
        this.pool = pool;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.sap.dtr.client.lib.protocol.pool.IConnectionPool#acquireConnection(int)
     */
    public synchronized IConnection acquireConnection(int templateID) throws OutOfConnectionsException, TemplateException {       
        // The lock is held for the whole wrapped call, so acquire and release never overlap
        // through this wrapper.
        return pool.acquireConnection(templateID);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.sap.dtr.client.lib.protocol.pool.IConnectionPool#releaseConnection(com.sap.dtr.client.lib.protocol.IConnection, boolean)
     */
    public synchronized void releaseConnection(IConnection connection, boolean closeConnection) {
        pool.releaseConnection(connection, closeConnection);        
    }
}
